package com.fr.general;

import com.fr.stable.fun.impl.AbstractLocaleFinder;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

/** Stand-in for the host reporting platform: the texts of the locale bundles of the plug-ins it loaded. */
public class Inter {
    private static final List<ResourceBundle> BUNDLES = new ArrayList<ResourceBundle>();

    /** How the host loads a plug-in's texts: the bundle at the path that its finder gives. */
    public static void addLocaleFinder(AbstractLocaleFinder finder) {
        BUNDLES.add(ResourceBundle.getBundle(finder.find().replace('/', '.'), java.util.Locale.getDefault(), finder.getClass().getClassLoader()));
    }

    public static String getLocText(String key) {
        for (ResourceBundle bundle : BUNDLES) {
            if (bundle.containsKey(key)) {
                return bundle.getString(key);
            }
        }
        return key;
    }
}
