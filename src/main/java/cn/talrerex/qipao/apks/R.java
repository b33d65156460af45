package cn.talrerex.qipao.apks;

public final class R {
    public static final class anim {
        public static final int flow=0x7f040000;
    }
    public static final class array {
        public static final int alarm_interval=0x7f070004;
        public static final int alarm_interval_value=0x7f070005;
        public static final int font_size=0x7f070002;
        public static final int font_size_value=0x7f070003;
        public static final int pic_sets=0x7f070000;
        public static final int pic_sets_value=0x7f070001;
    }
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f080000;
        public static final int activity_vertical_margin=0x7f080001;
        public static final int bubbleEditSize=0x7f080003;
        public static final int bubbleTextSize=0x7f080002;
    }
    public static final class drawable {
        public static final int appicon=0x7f020000;
        public static final int background=0x7f020001;
        public static final int bkgsunset=0x7f020002;
        public static final int btn_back=0x7f020003;
        public static final int btn_delete=0x7f020004;
        public static final int btn_delete_ok=0x7f020005;
        public static final int btn_sumbit=0x7f020006;
        public static final int btn_sumbit_ok=0x7f020007;
        public static final int bubble_delay2=0x7f020008;
        public static final int bubble_little=0x7f020009;
        public static final int bubble_smallwhite=0x7f02000a;
        public static final int bubbletimered=0x7f02000b;
        public static final int bubbleuntimered=0x7f02000c;
        public static final int color_cursor=0x7f02000d;
        public static final int ic_launcher=0x7f02000e;
        public static final int lightscar=0x7f02000f;
        public static final int red=0x7f020010;
        public static final int blue=0x7f020011;
        public static final int green=0x7f020012;
        public static final int yellow=0x7f020013;
        public static final int white=0x7f020014;
    }
    public static final class id {
        public static final int action_settings=0x7f0c0015;
        public static final int add=0x7f0c000f;
        public static final int checkBox=0x7f0c0010;
        public static final int date_picker2=0x7f0c0011;
        public static final int alarm_nomore=0x7f0c0008;
        public static final int alarm_back=0x7f0c0007;
        public static final int alarm_text=0x7f0c0000;
        public static final int btn_back2=0x7f0c0013;
        public static final int btn_sumbit2=0x7f0c0014;
        public static final int time_picker2=0x7f0c0012;
        public static final int sumbit=0x7f0c0009;
        public static final int back=0x7f0c000a;
        public static final int alarm_delete=0x7f0c0006;
        public static final int delete=0x7f0c000b;
        public static final int contentText=0x7f0c000d;
        public static final int alarm_later=0x7f0c0005;
        public static final int alarmWrapper=0x7f0c0004;
        public static final int btn_alarm_nomore=0x7f0c0003;
        public static final int btn_alarm_delete=0x7f0c0001;
        public static final int time_setting=0x7f0c000c;
        public static final int edt_content=0x7f0c000e;
        public static final int btn_alarm_later=0x7f0c0002;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int alarm_layout=0x7f030001;
        public static final int alarm_layout_new=0x7f030002;
        public static final int bubble_alarm=0x7f030003;
        public static final int bubble_edit=0x7f030004;
        public static final int bubble_view=0x7f030005;
        public static final int date_time_picker=0x7f030006;
    }
    public static final class menu {
        public static final int main=0x7f0b0000;
    }
    public static final class raw {
        public static final int bubblesound=0x7f060000;
    }
    public static final class string {
        public static final int datapicker_dialog_tips=0x7f09000f;
        public static final int app_name=0x7f090000;
        public static final int hello_world=0x7f090002;
        public static final int action_settings=0x7f090001;
        public static final int cancel=0x7f090011;
        public static final int date_hint=0x7f090012;
        public static final int theme_cloud=0x7f09000c;
        public static final int theme_deepsea=0x7f09000a;
        public static final int theme_sunsetting=0x7f09000b;
        public static final int alarm_nomore=0x7f090018;
        public static final int add=0x7f090004;
        public static final int tips_time=0x7f090015;
        public static final int delete=0x7f090008;
        public static final int alarm_tips_hint=0x7f090019;
        public static final int time_hint=0x7f090013;
        public static final int back=0x7f090005;
        public static final int tips_date=0x7f090014;
        public static final int time=0x7f090007;
        public static final int time_setting=0x7f09000d;
        public static final int ok=0x7f090006;
        public static final int sumbit=0x7f090010;
        public static final int alarm_later=0x7f090017;
        public static final int alarm_delete=0x7f090016;
        public static final int alarm_title=0x7f09000e;
        public static final int bubble_edit=0x7f090003;
        public static final int bubble_config=0x7f090009;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a0000;
        public static final int AppTheme=0x7f0a0001;
        public static final int dialog=0x7f0a0002;
    }
    public static final class xml {
        public static final int livewallpaper=0x7f050000;
        public static final int livewallpapersunsetting=0x7f050001;
        public static final int settings=0x7f050003;
        public static final int setting_preferences=0x7f050002;
    }
}
