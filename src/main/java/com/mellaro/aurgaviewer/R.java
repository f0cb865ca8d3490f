package com.mellaro.aurgaviewer;

public final class R {
  private R() {}

  public static final class xml {
    public static int file_provider_paths = 2132148224;
    private xml() {}
  }
}
