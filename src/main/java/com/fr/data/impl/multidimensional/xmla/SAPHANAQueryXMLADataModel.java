/*
 * Loads XMLA query results from SAP HANA, allowing the load only when the license has the HANA
 * edition, and recording HANA use with the function processor when one is registered. Row-axis
 * level names and dimension names that split into three or more dot-separated parts are cut to
 * their first two parts.
 */
package com.fr.data.impl.multidimensional.xmla;

import com.fr.general.RegistEditionException;
import com.fr.general.VT4FR;
import com.fr.plugin.ExtraClassManager;
import com.fr.stable.ReportFunctionProcessor;
import com.fr.stable.StableUtils;
import com.fr.stable.fun.FunctionProcessor;

import org.olap4j.CellSet;
import org.olap4j.CellSetAxis;
import org.olap4j.Position;

/**
 * XMLA for Sap Hana
 *
 */

public class SAPHANAQueryXMLADataModel extends XMLADataModel {
    /**
     * Set once when the class loads, from the license check and the HANA edition flag.
     */
    private static boolean supportHana = true;
    /**
     * Axis index 1 is the second axis of the cell set, which is read as the row axis.
     */
    private int axisRows = 1;

    static {
        supportHana = VT4FR.isLicAvailable(StableUtils.getBytes()) && VT4FR.HANA.support();
    }
    
    public SAPHANAQueryXMLADataModel(String xmlaURL, String catalogName, boolean convert) {
        super(xmlaURL, catalogName, convert);
    }

    protected void initData() {
        // Returns early once valueList is set, so the edition check and function recording run
        // only on the first load; a refused load leaves valueList unset.
        if (valueList != null) {
            return;
        }
        super.initData();
        if (!supportHana) {
            // Clears what super.initData just loaded, so a later call loads again and throws again
            // instead of returning data.
            valueList = null;
            throw new RegistEditionException(VT4FR.HANA);
        } else {
            FunctionProcessor fun = ExtraClassManager.getInstance().getFunctionProcessor();
                if (fun != null) {
                    fun.recordFunction(ReportFunctionProcessor.HANA);
                }
        }
    }
    
    protected String[] getRowAxeNames(CellSet cellSet, int levelCount){
    	CellSetAxis rowsAxis = cellSet.getAxes().get(axisRows);
        // Names come from the first row position only, so it needs at least levelCount members.
        Position p  = rowsAxis.getPositions().get(0);
		String[] rowAxeNames = new String[levelCount];
		for (int i = 0; i < levelCount; i ++){
			StringBuilder newName = new StringBuilder ();
			String name =  p.getMembers().get(i).getLevel().getName();
			// The name is split on every literal dot, so "A.B.C" becomes "A.B", while "A.B" stays
			// whole.
			String[] parts = name.split("\\.");
			
			if (parts.length < 3)
				rowAxeNames[i] =  newName.append(name).toString();
			else 
				rowAxeNames[i] = newName.append(parts[0]).append(".").append(parts[1]).toString();
		}
    	return rowAxeNames;
    }
    
    @Override
    protected String getDimensionName(String axeMemberName) {
        StringBuilder newName = new StringBuilder();
        // Same rule as for row names: "X.Y.Z.W" returns "X.Y", and "X" returns "X".
        String[] parts = axeMemberName.split("\\.");
        if(parts.length < 3){
        	return axeMemberName;
        }
        else{
        	return newName.append(parts[0]).append(".").append(parts[1]).toString();
        }
    }
    
    

}
