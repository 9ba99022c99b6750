package ru.nortalor.ryadom.roditel;

public final class BuildConfig {
  public static final String APPLICATION_ID = "ru.nortalor.ryadom.roditel";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final int VERSION_CODE = 24;

  public static final String VERSION_NAME = "3.3";
}
