package com.fr.design.plugin.mdnl;

/**
 * XMLA 数据连接的定义面板; 这里只有它的 XMLA 源类型
 */
public class XMLADefPane {
    public enum XMLAType {
        SAPBW("SAP BW");

        private final String value;

        XMLAType(String value) {
            this.value = value;
        }

        /**
         * @return 保存为 xmlaDatabaseName 的值
         */
        public String getValue() {
            return value;
        }
    }
}
