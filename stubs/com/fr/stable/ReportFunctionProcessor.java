package com.fr.stable;

import com.fr.stable.fun.FunctionHelper;
import com.fr.stable.fun.FunctionProcessor;
import com.fr.stable.fun.impl.AbstractFunctionProcessor;

/** Stand-in for the host reporting platform: the functions whose use it records. */
public class ReportFunctionProcessor {
    public static final FunctionProcessor HANA = new AbstractFunctionProcessor() {
        @Override
        public int getId() {
            return FunctionHelper.generateFunctionID("com.fr.hana");
        }

        @Override
        public String toString() {
            return "SAP HANA";
        }
    };
}
