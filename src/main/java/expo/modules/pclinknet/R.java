package expo.modules.pclinknet;

public final class R {
  private R() {}

  public static final class string {
    public static int gcm_defaultSenderId = 0x7f1200b5;

    public static int google_api_key = 0x7f1200b6;

    public static int google_app_id = 0x7f1200b7;

    public static int google_storage_bucket = 0x7f1200b8;

    public static int project_id = 0x7f12013d;

    private string() {}
  }
}
