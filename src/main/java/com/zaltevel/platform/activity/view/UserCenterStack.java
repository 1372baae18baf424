/*
 * A stack of user-center page values; push and pop hand off to Stack, so popping an empty stack
 * throws EmptyStackException.
 */
package com.zaltevel.platform.activity.view;

import com.zaltevel.platform.activity.HTPUserCenterActivity.PAGE_CENTER;

import java.util.Stack;

public class UserCenterStack extends Stack<PAGE_CENTER> {

	private static final long serialVersionUID = 1L;

	@Override
	public PAGE_CENTER push(PAGE_CENTER object) {		
		iterator();
		return super.push(object);
	}

	@Override
	public PAGE_CENTER pop() {
		PAGE_CENTER object = super.pop();
		return object;
	}

}
