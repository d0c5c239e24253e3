package com.luna.insight.server;

import java.util.Properties;

/** The settings that the handlers' configure() methods read.
  */
public class EnhancedProperties extends Properties {

} // class EnhancedProperties
