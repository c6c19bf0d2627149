package com.valbeno;

public final class R {

  private R() {}

  public static final class drawable {
    public static int assets_images_splash = 0x7f080077;
    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f0800ee;
    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f0800ef;
    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f0800f0;
    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f0800f1;
    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f0800f2;
    public static int rn_edit_text_material = 0x7f080104;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f0a0043;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_foreground = 0x7f0e0001;
    public static int ic_launcher_round = 0x7f0e0002;

    private mipmap() {}
  }

  public static final class raw {
    public static int keep = 0x7f100000;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f11001d;
    public static int react_native_dev_server_ip = 0x7f1100e8;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f12000d;

    private style() {}
  }

  public static final class color {
    public static int ic_launcher_background = 0x7f06006e;

    private color() {}
  }
}
