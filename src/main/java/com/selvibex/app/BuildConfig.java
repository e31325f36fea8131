package com.selvibex.app;

public final class BuildConfig {
  public static final String EXTRA_SOURCES = "";
  public static final String APPLICATION_ID = "com.selvibex.app";
  public static final String BUILD_TYPE = "release";
  public static final String IDENTITY_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEFopnmf2X+Tfag9g4By5OkT6n25G8nOdNYd7rwZtqEewuGvPGVjSgJHOoIJ7kYZeSEwCei/Xxu/hPhI1XQRO9Ow==";
  public static final String SHORT_LINKS = "https://short-link.example/entry";
  public static final String DEFAULT_HOSTS = "forum-host.example";

  public static final int VERSION_CODE = 13;
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "1.0.5";
}
