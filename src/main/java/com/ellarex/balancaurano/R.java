package com.ellarex.balancaurano;

/** Utility class that provides access to resources via their ID. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int btn_verde = 0x7f050027;
    public static int m2_branco = 0x7f050063;
    public static int m2_cinza = 0x7f050064;
    public static int m2_erro_bg = 0x7f050065;
    public static int m2_erro_fg = 0x7f050066;
    public static int m2_navy = 0x7f050067;
    public static int m2_navy_escuro = 0x7f050068;
    public static int m2_ok_bg = 0x7f050069;
    public static int m2_ok_fg = 0x7f05006a;
    public static int m2_texto = 0x7f05006b;
    public static int m2_verde = 0x7f05006c;
    public static int m2_verde_escuro = 0x7f05006d;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f070091;
    public static int ic_launcher_foreground = 0x7f070092;
    public static int ic_logo_m2 = 0x7f070093;
  }

  public static final class id {
    private id() {}

    public static int btnAbrirGaveta = 0x7f080062;
    public static int btnAbrirLink = 0x7f080063;
    public static int btnConectar = 0x7f080064;
    public static int btnConfig = 0x7f080065;
    public static int btnEsquecer = 0x7f080066;
    public static int btnLimpar = 0x7f080067;
    public static int btnSalvarUrl = 0x7f080068;
    public static int btnScan = 0x7f080069;
    public static int btnTestarImpressao = 0x7f08006a;
    public static int cbQuiosque = 0x7f080070;
    public static int etUrl = 0x7f0800bd;
    public static int ivLogo = 0x7f0800ef;
    public static int scrollLog = 0x7f080182;
    public static int spModoImpressora = 0x7f0801a1;
    public static int tvConfig = 0x7f0801e7;
    public static int tvContagem = 0x7f0801e8;
    public static int tvEstavel = 0x7f0801e9;
    public static int tvImpressora = 0x7f0801ea;
    public static int tvLog = 0x7f0801eb;
    public static int tvPeso = 0x7f0801ec;
    public static int tvProgresso = 0x7f0801ed;
    public static int tvQuiosqueAjuda = 0x7f0801ee;
    public static int tvStatus = 0x7f0801ef;
    public static int webview = 0x7f0801fe;
  }

  public static final class layout {
    private layout() {}

    public static int activity_config = 0x7f0b001c;
    public static int activity_main = 0x7f0b001d;
    public static int activity_web = 0x7f0b001e;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f001c;
  }

  public static final class xml {
    private xml() {}

    public static int device_filter = 0x7f120000;
  }
}
