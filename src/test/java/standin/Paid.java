package standin;

import java.lang.reflect.Field;

/** Test code alone makes a user paid: no request of the stand-in server does. */
public final class Paid {

    private Paid() {
    }

    /** Gives the account of the server the test started a year of premium. */
    public static void make(StandInServer server, String login) throws ReflectiveOperationException {
        Field field = StandInServer.class.getDeclaredField("store");
        field.setAccessible(true);
        Store store = (Store) field.get(server);
        synchronized (store) {
            Store.Account account = store.account(login);
            account.premium = true;
            account.eliteT = Store.now() + 365 * Store.DAY;
        }
    }
}
