/*
 * Normalises a gateway type string, matched case-insensitively, to SG, SG-cohosted, AP or F5, and
 * returns Unknown for null, blank or unrecognised input.
 */
package com.solbevo.vdi.vlsi.server.util;

import org.apache.commons.lang3.StringUtils;

public class GatewayUtil {

    public static String getGatewayType(String gatewayTypeStr) {

        if (StringUtils.isNotBlank(gatewayTypeStr)) {
            switch (gatewayTypeStr.toLowerCase()) {
            case "sg":
                return "SG";
            case "sg-cohosted":
                return "SG-cohosted";
            case "ap":
                return "AP";
            case "f5":
                return "F5";
            default:
                return "Unknown";
            }
        }

        return "Unknown";
    }
}
