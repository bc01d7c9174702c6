// Stand-in for Firebase App Indexing's Action (not served by any registry): a user action on a piece of content.
package com.google.firebase.appindexing;

public interface Action {
}
