/*
 * Stand-in for the platform: the internationalisation service (which languages are enabled).
 */
package kd.bos.inte.api;

import java.util.List;

/**
 * The internationalisation service of the platform.
 */
public interface IInteService {

    /**
     * Returns the languages enabled in the system, the default language first.
     */
    List<EnabledLang> getEnabledLang();
}
