/*
 * Gives the plugin framework the classpath base path of this plugin's locale resources.
 */
package com.fr.plugin.mldx.locale;

import com.fr.stable.fun.impl.AbstractLocaleFinder;

/**
 * 定义插件的locale
 */
public class LocaleFinder extends AbstractLocaleFinder  {
	@Override
	public String find() {
		// The path is slash-separated and has no file extension.
		return "com/fr/plugin/mldx/locale/locale";
	}
}
