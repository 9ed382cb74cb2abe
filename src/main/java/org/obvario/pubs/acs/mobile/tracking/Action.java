/*
 * Enumerates the app's tracked user and lifecycle events, each paired with a short fixed label
 * that toString returns in place of the constant's name, so MULTI_DELETE converts to "MDelete".
 */
package org.obvario.pubs.acs.mobile.tracking;

public enum Action {
        APPLICATION_SLEEP ("AppSleep"),
        APPLICATION_WAKE ("AppWake"),
        APPLICATION_END ("AppEnd"),
        APPLICATION_START ("AppStart"),
        VIEW ("View"),
        DELETE ("Delete"),
        SAVE ("Save"),
        FACEBOOK ("Facebook"),
        TWITTER ("Twitter"),
        EMAIL ("Email"),
        PDF ("PDF"),
        SHARE ("Share"),
        LOAD ("Load"),
        CHANGE ("Change"),
        MULTI_DELETE ("MDelete"),
        MULTI_EMAIL ("MEmail"),
        MULTI_SHARE ("MShare");
        
        private final String action;

        private Action(String action) {
            this.action = action;
        }

        /**
         * name() and valueOf still use the Java constant names, not these labels.
         */
        public String toString() {
            return action;
        }
}
