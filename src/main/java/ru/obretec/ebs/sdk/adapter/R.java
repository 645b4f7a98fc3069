package ru.obretec.ebs.sdk.adapter;

public final class R {
    public static final class string {
        private string() {}

        public static final int ebs_sdk_adapter__action__cancel = 2131755089;
        public static final int ebs_sdk_adapter__action__install = 2131755090;
        public static final int ebs_sdk_adapter__app_name = 2131755091;
        public static final int ebs_sdk_adapter__install_app_text = 2131755092;
    }

    private R() {}
}
