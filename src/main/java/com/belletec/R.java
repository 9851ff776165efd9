package com.belletec;

public final class R
{
  private R() {}

  public static final class dimen
  {
    public static final int fab_margin = 2131165295;

    private dimen() {}
  }

  public static final class string
  {
    public static final int title_activity_inputbar = 2131689569;
    public static final int app_name = 2131689500;
    public static final int title_activity_main = 2131689570;

    private string() {}
  }
}
