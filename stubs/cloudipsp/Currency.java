// Stand-in for the card-payment SDK's Currency (the SDK is not served here).
package cloudipsp;

public enum Currency { UAH, RUB, USD, EUR, GBP, KZT }
