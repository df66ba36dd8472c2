/*
 * Declares a getter and setter for whether animation is turned on.
 */
package com.sylaza.mobile.app;

/**
 * MobileApp设置
 */
public interface IAppSetting {

	public boolean isAnimation();

	public void setAnimation(boolean isAnimation);
}
