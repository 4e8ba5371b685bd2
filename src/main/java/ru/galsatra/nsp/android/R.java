package ru.galsatra.nsp.android;

public final class R {
  private R() {}

  public static final class color {
    public static int app_background_light=0x7f020002,
    ic_launcher_background=0x7f020005;
    private color() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f080000,
    ic_launcher_foreground=0x7f080001,
    ic_launcher_round=0x7f080002;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f090001;
    private string() {}
  }

  public static final class style {
    public static int Theme_NSPAndroid=0x7f0a000a;
    private style() {}
  }

  public static final class xml {
    public static int file_paths=0x7f0c0000;
    private xml() {}
  }
}
