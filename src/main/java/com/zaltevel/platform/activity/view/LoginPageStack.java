/*
 * A stack of login page values; HTPPlatformLoginActivity and its page views push and pop it.
 */
package com.zaltevel.platform.activity.view;

import com.zaltevel.platform.activity.HTPPlatformLoginActivity.PAGE;

import java.util.Stack;

public class LoginPageStack extends Stack<PAGE> {

	private static final long serialVersionUID = 1L;

}
