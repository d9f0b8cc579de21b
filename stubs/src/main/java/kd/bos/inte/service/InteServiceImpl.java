/*
 * Stand-in for the platform: the internationalisation service, answering from the platform's languages.
 */
package kd.bos.inte.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.lang.Lang;

/**
 * The internationalisation service. The system is enabled for every language of {@link Lang}
 * (zh_CN, zh_TW, en_US), the default language zh_CN first.
 */
public class InteServiceImpl implements IInteService {

    @Override
    public List<EnabledLang> getEnabledLang() {
        List<EnabledLang> enabledLangs = new ArrayList<>(Lang.values().length);
        for (Lang lang : Lang.values()) {
            enabledLangs.add(new EnabledLang(lang.name()));
        }
        return enabledLangs;
    }
}
