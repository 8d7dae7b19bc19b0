/*
 * Holds the app's shared string and integer constants in nested companion objects: intent extra
 * keys, the notification channel id, the legal page URL, deeplink path segments and screen
 * indexes. DeeplinkUtil compares incoming Uri path segments against the Deeplinks values and
 * returns a FragmentIndex value. MainActivityUtil then puts that index and related URLs into
 * intents under the IntentExtras keys.
 */
package com.dornetec.utils

class Constants {
    class IntentExtras {
        companion object {
            /**
             * FRAGMENT_INDEX and URL carry a deeplink to the auth screen, while URL_STRING carries
             * the page address for the modal and public screens.
             */
            const val FRAGMENT_INDEX = "fragmentIndex";
            const val URL = "url";
            const val ACTIVE_FRAGMENT_INDEX_KEY = "ACTIVE_FRAGMENT_INDEX_KEY";
            const val URL_STRING = "urlString";
        }
    }

    class RemoteNotification {
        companion object {
            const val CHANNEL_ID = "DORNETEC_REMOTE_CHANNEL";
            const val CHANNEL_NAME = "Acme";
        }
    }

    class Home {
        companion object {
            /**
             * Opened in an external viewer through ACTION_VIEW from the settings action sheet in
             * MainActivityUtil.
             */
            const val LEGAL = "http://help.acme.example/en/articles/3049893";
        }
    }
    
    class Deeplinks {
        companion object {
            const val ACCOUNTS = "accounts";
            const val INVITATIONS = "invitations";
            const val ACCOUNT = "account";
            const val PASSWORD = "password";
            const val PEOPLE = "people";
            /**
             * Matched against the literal path segment, hyphen and digits included.
             */
            const val ONEONONES = "1-1s";
            const val USER = "user";
            const val NOTIFICATIONS = "notifications";
            const val PUBLIC = "public";
            const val FEEDBACK = "feedback";
            const val GOALS = "goals";
            const val REPORTS = "reports";
            const val REVIEWS = "reviews";
            const val REQUESTS = "requests";
        }
    }

    /**
     * The values 0 to 13 are all distinct, and DeeplinkUtil falls back to HOME (0) when no path
     * segment matches.
     */
    class FragmentIndex {
        companion object {
            // Tabs
            const val HOME = 0;
            const val HOME_DETAIL = 1;
            const val PEOPLE = 2;
            const val ONE_ON_ONE = 3;
            const val NOTIFICATIONS = 4;
            const val PLAYGROUND = 5;

            // Modals
            const val MODAL_NOTIFICATIONS = 6;
            const val MODAL_SETTINGS = 7;
            const val MODAL_ASK_FEEDBACK = 8;

            // Public
            const val PUBLIC = 9;

            // Auth
            const val EMAIL = 10;
            const val MAGIC_LINK = 11;
            const val RECOVER_PASSWORD = 12;
            const val CLAIM_ACCOUNT = 13;
        }
    }

    /**
     * This numbering restarts at 0, so the same number means different screens here and in
     * FragmentIndex: EMAIL is 10 there and 0 here.
     */
    class AuthFragmentIndex {
        companion object {
            const val EMAIL = 0
            const val MAGIC_LINK = 1
            const val PASSWORD = 2
            const val CHECK_MAGIC_LINK = 3
            const val WEB = 4
            const val SERVER = 5
        }
    }
}
