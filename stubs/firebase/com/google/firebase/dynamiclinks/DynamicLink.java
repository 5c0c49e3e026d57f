// Stand-in of Firebase Dynamic Links for this project: a long dynamic link built from its parts.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class DynamicLink {
    private final Uri uri;

    private DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static class Builder {
        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters android;
        private IosParameters ios;

        Builder() {}

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            this.android = parameters;
            return this;
        }

        public Builder setIosParameters(IosParameters parameters) {
            this.ios = parameters;
            return this;
        }

        /** prefix/?link=..&apn=..&ibi=.. with each value URL-encoded. */
        public DynamicLink buildDynamicLink() {
            StringBuilder s = new StringBuilder(domainUriPrefix.replaceAll("/+$", ""));
            s.append("/?link=").append(Uri.encode(link.toString()));
            if (android != null) s.append("&apn=").append(Uri.encode(android.packageName));
            if (ios != null) s.append("&ibi=").append(Uri.encode(ios.bundleId));
            return new DynamicLink(Uri.parse(s.toString()));
        }
    }

    public static class AndroidParameters {
        final String packageName;

        private AndroidParameters(String packageName) {
            this.packageName = packageName;
        }

        public static class Builder {
            private final String packageName;

            /**
             * Only this explicit-package form exists in this stub, unlike Firebase, which also
             * offers a no-argument Builder that takes the app's own package name.
             */
            public Builder(String packageName) {
                this.packageName = packageName;
            }

            public AndroidParameters build() {
                return new AndroidParameters(packageName);
            }
        }
    }

    public static class IosParameters {
        final String bundleId;

        private IosParameters(String bundleId) {
            this.bundleId = bundleId;
        }

        public static class Builder {
            private final String bundleId;

            public Builder(String bundleId) {
                this.bundleId = bundleId;
            }

            public IosParameters build() {
                return new IosParameters(bundleId);
            }
        }
    }
}
