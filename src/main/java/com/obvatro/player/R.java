package com.obvatro.player;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_obvatro = 0x7f080158;

    private drawable() {}
  }

  public static final class string {
    public static int app_name = 0x7f0e001e;

    private string() {}
  }

  public static final class style {
    public static int Theme_ObvaTro = 0x7f0f012a;

    private style() {}
  }

  public static final class xml {
    public static int automotive_app_desc = 0x7f110000;
    public static int share_file_paths = 0x7f110001;

    private xml() {}
  }
}
