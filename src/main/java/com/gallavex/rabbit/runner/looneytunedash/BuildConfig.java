package com.gallavex.rabbit.runner.looneytunedash;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
