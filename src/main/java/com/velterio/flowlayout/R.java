package com.velterio.flowlayout;

public final class R {
    public static final class attr {
        public static final int horizontalPadding = 0x7f010192;
        public static final int verticalPadding = 0x7f010193;
    }
    public static final class styleable {
        public static final int[] FlowLayout = {
            0x7f010192, 0x7f010193
        };
        public static final int FlowLayout_horizontalPadding = 0;
        public static final int FlowLayout_verticalPadding = 1;
    }
}
