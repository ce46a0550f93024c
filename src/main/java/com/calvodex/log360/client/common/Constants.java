/*
 * Shared string constants: a product display name that is resolved to a product id, Windows
 * registry locations and value names, and two value labels.
 */
package com.calvodex.log360.client.common;

public interface Constants {

  // Constants for registry key and value names
  String ME_ELA = "CalvoDex EventLog Analyzer";
  /**
   * Each array lists the Wow6432Node path, which is the 32-bit registry view, before the native
   * path.
   */
  String[] REG_SILENT_SEARCHLOCATIONS = {"HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Log360\\SILENTUNINSTALL", "HKEY_LOCAL_MACHINE\\SOFTWARE\\Log360\\SILENTUNINSTALL"};
  String[] REG_SEARCHLOCATIONS = {"HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Log360\\SILENTUNINSTALL", "HKEY_LOCAL_MACHINE\\SOFTWARE\\Log360\\SILENTUNINSTALL"};
  String REG_KEY_SILENT_INSTALL = "SilentInstalledProducts";
  String REG_KEY_DISPLAY_NAME = "DisplayName";
  String REG_KEY_LEAD_PRODUCT = "LeadProduct";

  String SERVER_VALUE = "SERVER_VALUE";
  String CLIENT_VALUE = "CLIENT_VALUE";
}
