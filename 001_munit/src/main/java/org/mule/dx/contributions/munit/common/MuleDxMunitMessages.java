/*
 * Loads user-facing labels once, at class initialization, from the MessagesBundle resource for the
 * default locale. A missing bundle or key fails that initialization.
 */
package org.mule.dx.contributions.munit.common;

import java.util.ResourceBundle;

public class MuleDxMunitMessages {

  //Labels
  private static final ResourceBundle MESSAGES_BUNDLE = ResourceBundle.getBundle("MessagesBundle");
  public static final String EXCEPTIONS_FILTER_LABEL = MESSAGES_BUNDLE.getString("exceptionFilterLabel");
  public static final String UNDEFINED_LABEL = MESSAGES_BUNDLE.getString("undefinedLabel");

  //Private constructor to avoid instantiation.
  private MuleDxMunitMessages() {
    throw new IllegalAccessError("Not meant to be instantiated.");
  }

}
