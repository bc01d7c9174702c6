// Stand-in for Firebase App Indexing's Indexable (not served by any registry): a piece of the app's content
// (name, link, image) to put into the on-device index.
package com.google.firebase.appindexing;

public final class Indexable {
    public final String name;
    public final String url;
    public final String image;

    private Indexable(Builder builder) {
        name = builder.name;
        url = builder.url;
        image = builder.image;
    }

    public static class Builder {
        private String name;
        private String url;
        private String image;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setImage(String image) {
            this.image = image;
            return this;
        }

        public Indexable build() {
            return new Indexable(this);
        }
    }
}
