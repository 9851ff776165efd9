package com.belletec.eventAnalyzer;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int common_google_play_services_unknown_issue = 2131689532;

        private string() {
        }
    }

    public static final class integer {
        public static final int google_play_services_version = 2131361796;

        private integer() {
        }
    }
}
