/*
 * Results that Shell.Init and Shell.ReadCard return, as ShellTest checks them.
 */
package com.dallavex;

public enum globalEnum {
	INITIAL_SUCCESS,
	CONNECT_ERROR,
	D_ERROR,
	GetDataSuccess
}
