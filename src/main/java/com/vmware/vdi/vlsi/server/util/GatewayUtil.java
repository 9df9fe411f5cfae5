/*
 * Maps a gateway type string case-insensitively to a display label, returning "Unknown" for null,
 * blank or unrecognized input.
 */
package com.vmware.vdi.vlsi.server.util;

import org.apache.commons.lang3.StringUtils;

public class GatewayUtil {

	public static String getGatewayType(String gatewayTypeStr) {
		String type = "Unknown";
		if (StringUtils.isNotBlank(gatewayTypeStr)) {
			// Lower-casing first means "Sg-Cohosted" and "SG-COHOSTED" both give "SG-cohosted".
			switch (gatewayTypeStr.toLowerCase()) {
			case "ap":
				type = "AP";
				break;
			case "f5":
				type = "F5";
				break;
			case "sg":
				type = "SG";
				break;
			case "sg-cohosted":
				type = "SG-cohosted";
				break;
			default:
				break;
			}
		}
		return type;
	}
}
