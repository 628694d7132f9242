/*
 * Reuses the splash screen's startup flow unchanged, under this package.
 */
package com.gallavex.rabbit.runner.looneytunedash;

import com.meldelix.alravan.SplashScreenActivity;

public class MainActivity extends SplashScreenActivity {

}
