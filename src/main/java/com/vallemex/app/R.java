package com.vallemex.app;

/**
 * R 类 —— Android 资源系统的"总目录"，由编译器自动生成
 * 
 * 【一句话理解】R 就是你自己项目的"资源字典"。
 * 
 * 【R 类里都有什么？】
 * R 类里是一层一层的嵌套静态内部类，每个内部类对应一类资源：
 *   R.color     → 颜色
 *   R.drawable  → 图片（图标等）
 *   R.mipmap    → 应用图标（启动器图标）
 *   R.string    → 字符串
 *   R.style     → 样式主题
 *   R.xml       → XML 资源文件
 * 
 * 【注意事项】
 *  - R 类是"只读"的，不能手动编辑
 *  - 资源内容变化了？R 类里对应的 ID 也会自动更新
 */
public final class R {
    
    private R() {
        // 阻止实例化 —— R 类纯粹是一组常量的集合
    }

    /** 颜色资源 ID */
    public static final class color {
        public static int ic_launcher_background = 2130837508;
        public static int window_bg_dark = 2130837513;
        public static int window_bg_light = 2130837514;

        private color() {}
    }

    /** 图标资源 ID */
    public static final class drawable {
        public static int ic_launcher_foreground = 2130968583;
        public static int ic_stat_solve = 2130968584;

        private drawable() {}
    }

    /** 应用图标资源 ID（启动器图标） */
    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {}
    }

    /** 字符串资源 ID */
    public static final class string {
        public static int app_name = 2131296257;
        public static int floating_channel_desc = 2131296270;
        public static int floating_channel_name = 2131296271;
        public static int floating_notification_stop = 2131296272;
        public static int floating_notification_text = 2131296273;
        public static int floating_notification_title = 2131296274;

        private string() {}
    }

    /** 样式主题资源 ID */
    public static final class style {
        public static int Theme_AiQuestion = 2131361802;

        private style() {}
    }

    /** XML 资源 ID */
    public static final class xml {
        public static int file_paths = 2131492864;

        private xml() {}
    }
}
