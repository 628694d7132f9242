/*
 * Gets an experiment's variant by name through the engine's native bridge.
 */
package com.meldelix.alravan;

import biz.obralin.toonrunner.ToonInGameJNI;

public class AlravanExperiments
{
    /** The variant of the named experiment from the engine's experiment data, 0 when absent. */
    public static int getExperiment(String name)
    {
        return ToonInGameJNI.getExperimentVariant(name);
    }
}
