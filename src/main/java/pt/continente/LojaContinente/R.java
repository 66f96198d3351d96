package pt.continente.LojaContinente;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060032;
    public static int colorPrimaryDark = 0x7f060033;
    public static int iconBackground = 0x7f06006f;
    public static int splashscreen_background = 0x7f06030f;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_images_cart_coupons_cartaouniverso = 0x7f080077;
    public static int assets_images_cart_coupons_continentesymbol = 0x7f080078;
    public static int assets_images_cart_coupons_couponbrand = 0x7f080079;
    public static int assets_images_cartaocontinente_cartaocontinente = 0x7f08007a;
    public static int assets_images_cartaocontinente_cartaoda = 0x7f08007b;
    public static int assets_images_cartaocontinente_cartaologopay = 0x7f08007c;
    public static int assets_images_payment_mastercard = 0x7f08007d;
    public static int assets_images_payment_mbway = 0x7f08007e;
    public static int assets_images_payment_multibanco = 0x7f08007f;
    public static int assets_images_payment_visacard = 0x7f080080;
    public static int assets_images_placeholder_coupons_brandcontinente = 0x7f080081;
    public static int assets_images_placeholder_placeholder = 0x7f080082;
    public static int assets_images_recipes_card1 = 0x7f080083;
    public static int assets_images_recipes_card2 = 0x7f080084;
    public static int assets_images_recipes_card3 = 0x7f080085;
    public static int assets_images_recipes_card4 = 0x7f080086;
    public static int assets_images_recipes_card5 = 0x7f080087;
    public static int assets_images_recipes_card6 = 0x7f080088;
    public static int assets_images_recipes_placeholder = 0x7f080089;
    public static int assets_images_recipes_placeholder1 = 0x7f08008a;
    public static int assets_images_recipes_placeholder2 = 0x7f08008b;
    public static int assets_images_recipes_placeholder3 = 0x7f08008c;
    public static int assets_images_recipes_placeholder4 = 0x7f08008d;
    public static int ic_launcher_background = 0x7f0800c1;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f080108;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f080109;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f08010a;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f08010b;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f08010c;
    public static int rn_edit_text_material = 0x7f08011e;
    public static int splashscreen_logo = 0x7f080120;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0a0044;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_foreground = 0x7f0e0001;
    public static int ic_launcher_round = 0x7f0e0002;
  }

  public static final class raw {
    private raw() {}

    public static int assets_fonts_coheadlinebddamaregular = 0x7f100000;
    public static int keep = 0x7f100002;
    public static int node_modules_expogooglefonts_opensans_300light_italic_opensans_300light_italic = 0x7f100003;
    public static int node_modules_expogooglefonts_opensans_300light_opensans_300light = 0x7f100004;
    public static int node_modules_expogooglefonts_opensans_400regular_italic_opensans_400regular_italic = 0x7f100005;
    public static int node_modules_expogooglefonts_opensans_400regular_opensans_400regular = 0x7f100006;
    public static int node_modules_expogooglefonts_opensans_500medium_italic_opensans_500medium_italic = 0x7f100007;
    public static int node_modules_expogooglefonts_opensans_500medium_opensans_500medium = 0x7f100008;
    public static int node_modules_expogooglefonts_opensans_600semibold_italic_opensans_600semibold_italic = 0x7f100009;
    public static int node_modules_expogooglefonts_opensans_600semibold_opensans_600semibold = 0x7f10000a;
    public static int node_modules_expogooglefonts_opensans_700bold_italic_opensans_700bold_italic = 0x7f10000b;
    public static int node_modules_expogooglefonts_opensans_700bold_opensans_700bold = 0x7f10000c;
    public static int node_modules_expogooglefonts_opensans_800extrabold_italic_opensans_800extrabold_italic = 0x7f10000d;
    public static int node_modules_expogooglefonts_opensans_800extrabold_opensans_800extrabold = 0x7f10000e;
  }

  public static final class string {
    private string() {}

    public static int NSCameraUsageDescription = 0x7f110002;
    public static int app_name = 0x7f110020;
    public static int expo_splash_screen_resize_mode = 0x7f110069;
    public static int expo_splash_screen_status_bar_translucent = 0x7f11006a;
    public static int gcm_defaultSenderId = 0x7f110075;
    public static int google_api_key = 0x7f110079;
    public static int google_app_id = 0x7f11007a;
    public static int google_crash_reporting_api_key = 0x7f11007b;
    public static int google_storage_bucket = 0x7f11007c;
    public static int project_id = 0x7f1100f1;
    public static int react_native_dev_server_ip = 0x7f1100f3;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f12000d;
    public static int Theme_App_SplashScreen = 0x7f120222;
  }
}
