/*
 * Static helpers that run one step of a binder's command handling (validate, save or load before,
 * execute, save or load after) for a named command, plus a helper that fires change notifications.
 * Each step builds a fresh BindContext whose component is the binder's view and hands it to the
 * matching BinderImpl method. No context carries over between calls; only the binder and the
 * caller's notify set are shared. Any binder that is not a BinderImpl is skipped.
 */
package org.zkoss.bind.impl;

import java.util.Set;

import org.zkoss.bind.BindContext;
import org.zkoss.bind.Binder;
import org.zkoss.bind.Property;
import org.zkoss.bind.sys.ValidationMessages;
import org.zkoss.zk.ui.Component;

public class BinderHelper {
	/**
	 * Unchecked cast; every caller tests instanceof BinderImpl first.
	 */
	private static BinderImpl cast(Binder binder) {
		return (BinderImpl)binder;
	}
	/**
	 * Returns BinderImpl's validation result; for any other binder nothing runs and the result is
	 * false.
	 */
	public static boolean doValidate(Binder binder, String command, Set<Property> notifys) {
		if(binder instanceof BinderImpl) {
			Component comp = binder.getView();
			// A new context per call, so nothing from an earlier step's context is visible here.
			BindContext ctx = BindContextUtil.newBindContext(binder, null, false, command, comp, null);
			return cast(binder).doValidate(comp,command,null, ctx, notifys);
		}
		return false;
	}
	
	public static void doSaveBefore(Binder binder, String command, Set<Property> notifys) {
		if(binder instanceof BinderImpl) {
			Component comp = binder.getView();
			BindContext ctx = BindContextUtil.newBindContext(binder, null, false, command, comp, null);
			cast(binder).doSaveBefore(comp,command, null, ctx, notifys);
		}
	}
	
	public static void doLoadBefore(Binder binder, String command, Set<Property> notifys) {
		if(binder instanceof BinderImpl) {
			Component comp = binder.getView();
			BindContext ctx = BindContextUtil.newBindContext(binder, null, false, command, comp, null);
			// The notify set is not passed on; both load steps ignore it.
			cast(binder).doLoadBefore(comp,command, ctx);
		}
	}
		
	public static void doExecute(Binder binder, String command, Set<Property> notifys) {
		if(binder instanceof BinderImpl) {
			Component comp = binder.getView();
			BindContext ctx = BindContextUtil.newBindContext(binder, null, false, command, comp, null);
			cast(binder).doExecute(comp,command, null, ctx, notifys);
		}
	}
	
	public static void doSaveAfter(Binder binder, String command, Set<Property> notifys) {
		if(binder instanceof BinderImpl) {
			Component comp = binder.getView();
			BindContext ctx = BindContextUtil.newBindContext(binder, null, false, command, comp, null);
			cast(binder).doSaveAfter(comp,command, null, ctx, notifys);
		}
	}
	
	public static void doLoadAfter(Binder binder, String command, Set<Property> notifys) {
		if(binder instanceof BinderImpl) {
			Component comp = binder.getView();
			BindContext ctx = BindContextUtil.newBindContext(binder, null, false, command, comp, null);
			cast(binder).doLoadAfter(comp,command, ctx);
		}
	}
	
	/**
	 * Fires only for a BinderImpl. Other binders drop the set silently. As after ZK's own
	 * command, the binder's validation messages are notified too.
	 */
	public static void fireNotifyChanges(Binder binder, Set<Property> notifys) {
		if(binder instanceof BinderImpl) {
			((BinderImpl)binder).fireNotifyChanges(notifys);
			ValidationMessages vmsgs = ((BinderImpl)binder).getValidationMessages();
			// Without validation messages on the binder, only the given notify set is fired.
			if(vmsgs != null) {
				binder.notifyChange(vmsgs, ".");
			}
		}
	}
	
}
