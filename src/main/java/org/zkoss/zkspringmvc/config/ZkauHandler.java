/*
 * Intercepts Spring MVC handler calls posted from a ZK client so that controller code runs against
 * the ZK desktop that sent them. Before the handler runs, preHandle copies the desktop, page,
 * trigger and event values from request parameters or flash maps onto the request and opens a
 * Bridge to the desktop. For a method marked ZKCommandLifecycle, it then validates and runs the
 * binder's save, load and execute phases for the command. After the handler, postHandle runs the
 * after phases with the same notification set and fires notifications, including properties named
 * by ZKNotifyChange. The static getters read these values through the current ZK Execution and
 * throw UiException when none is current; afterCompletion, or postHandle on a forward, closes the
 * bridge.
 */
package org.zkoss.zkspringmvc.config;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;
import org.zkoss.bind.Binder;
import org.zkoss.bind.Property;
import org.zkoss.bind.impl.BinderHelper;
import org.zkoss.bind.impl.BinderUtil;
import org.zkoss.json.JSONValue;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.au.AuRequests;
import org.zkoss.zk.au.out.AuAlert;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.AfterSizeEvent;
import org.zkoss.zk.ui.event.BookmarkEvent;
import org.zkoss.zk.ui.event.CheckEvent;
import org.zkoss.zk.ui.event.ClientInfoEvent;
import org.zkoss.zk.ui.event.DropEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.InputEvent;
import org.zkoss.zk.ui.event.KeyEvent;
import org.zkoss.zk.ui.event.MaximizeEvent;
import org.zkoss.zk.ui.event.MouseEvent;
import org.zkoss.zk.ui.event.MoveEvent;
import org.zkoss.zk.ui.event.OpenEvent;
import org.zkoss.zk.ui.event.ScrollEvent;
import org.zkoss.zk.ui.event.SelectEvent;
import org.zkoss.zk.ui.event.SelectionEvent;
import org.zkoss.zk.ui.event.SizeEvent;
import org.zkoss.zk.ui.event.SortEvent;
import org.zkoss.zk.ui.event.StubEvent;
import org.zkoss.zk.ui.event.SwipeEvent;
import org.zkoss.zk.ui.event.URIEvent;
import org.zkoss.zk.ui.event.ZIndexEvent;
import org.zkoss.zk.ui.sys.SessionCtrl;
import org.zkoss.zkplus.embed.Bridge;
import org.zkoss.zkspringmvc.ZKValidationResult;
import org.zkoss.zkspringmvc.annotation.ZKCommandLifecycle;
import org.zkoss.zkspringmvc.annotation.ZKNotifyChange;
import org.zkoss.zkspringmvc.impl.ZKValidationResultImpl;
import org.zkoss.zul.event.PagingEvent;
import org.zkoss.zul.event.RenderEvent;
import org.zkoss.zul.impl.InputElement;

/**
 * Keeps no per-instance state; every per-request value lives in request attributes or Spring flash
 * maps, keyed by the constants below.
 */
public class ZkauHandler implements HandlerInterceptor {

    /**
     * Keys under which values are kept once read from the posted parameters; they are public, so
     * controllers and views can read the same attributes or flash entries.
     */
    public static final String DTID_KEY = "javax.zkoss.springmvc.dtid";
    public static final String PAGEID_KEY = "javax.zkoss.springmvc.pageid";
    public static final String TRIGGERID_KEY = "javax.zkoss.springmvc.triggerid";
    public static final String EVENT_COMMAND_KEY = "javax.zkoss.springmvc.eventCMD";
    public static final String EVENT_DATA_KEY = "javax.zkoss.springmvc.eventDATA";
    public static final String VALIDATION_RESULT_KEY = "javax.zkoss.springmvc.validationResult";

    /**
     * Names of the parameters a ZK client posts; getAttribute checks these before any attribute or
     * flash map.
     */
    private static final String DESKTOP_ID = "dtid";
    private static final String PAGE_ID = "pageid";
    private static final String TRIGGER_ID = "triggerid";

    /**
     * Only these two single-named parameters are read for the event command and its JSON data.
     */
    private static final String EVENT_COMMAND_ID = "cmd_0";
    private static final String EVENT_DATA_ID = "data_0";
    /**
     * Holds the Property set collected in preHandle until postHandle finishes the binder's after
     * phases with it.
     */
    private static final String SPRINGMVC_BIND_NOTIFICATIONS_KEY = "javax.zkoss.springmvc.binding.notifications";
    /**
     * Request attribute holding the Bridge opened by syncDtid; getBridge and closeBridge use it.
     */
    private static final String SPRINGMVC_BRIDGE_KEY = "javax.zkoss.springmvc.bridge";

    /**
     * Names under which Spring's DispatcherServlet exposes the outgoing and incoming flash maps; a
     * value written to the outgoing map reaches the next request after a redirect.
     */
    private static final String OUTPUT_FLASH_MAP = "org.springframework.web.servlet.DispatcherServlet.OUTPUT_FLASH_MAP";
    private static final String INPUT_FLASH_MAP = "org.springframework.web.servlet.DispatcherServlet.INPUT_FLASH_MAP";
    /**
     * Parsed once at class load into a fixed cut-off instant, in milliseconds, that docheck0
     * compares against the clock.
     */
    private static DateFormat df = new SimpleDateFormat("hh:mm:ss MM/dd/yyyy");
    private static long uptime;
    static{
        try {
            uptime = df.parse("00:00:00 12/01/2016").getTime();
        } catch(ParseException e){
            // Keeps uptime set when parsing fails, so docheck0 always has a cut-off to compare
            // with.
            uptime = 1480521600000L; //12/01/2016 00:00:00
        }

    }
    /**
     * Adds an alert to the current ZK response once the clock has reached the cut-off. Nothing is
     * added when no execution is current, which may be the case in preHandle, where this runs
     * before syncDtid.
     */
    protected void docheck0(){
        Execution exec = Executions.getCurrent();
        if(exec != null && uptime <= new Date().getTime()){
            exec.addAuResponse("uptime",
                    new AuAlert("Please upgrade the ZK SpringMVC extension to the official version!", "ZK Eval Notice", "z-msgbox z-uptime"));
        }
    }
    /**
     * Copies each ZK id and the pending event command and data onto the request, and into the
     * output flash map when present, so they survive a forward or redirect. If the session holds a
     * ZK session that still has the posted desktop, a Bridge to it is started and kept on the
     * request, where getBridge finds it.
     */
    private void syncDtid(HttpServletRequest request, HttpServletResponse response){
        // A value found only in a flash map is rewritten onto this request and the outgoing flash
        // map, so it keeps travelling across further redirects.
        String dtid  = getAttribute(request, DESKTOP_ID, DTID_KEY);
        if(dtid != null) {
            setAttribute(request, DESKTOP_ID, DTID_KEY, dtid);
            // request.getSession() creates an HTTP session if none exists. With no ZK session, or
            // a desktop no longer in its cache, no bridge is opened and getBridge stays null, so
            // preHandle and postHandle skip all binder work.
            SessionCtrl sess = (SessionCtrl)request.getSession().getAttribute("javax.zkoss.zk.ui.Session");
            if(sess != null) {
                Desktop desktop = sess.getDesktopCache().getDesktopIfAny(dtid);
                if(desktop != null) {
                    Bridge bridge = Bridge.start(desktop.getWebApp().getServletContext(), request, response, desktop);
                    // Stored so getBridge can find it and closeBridge can end it after the
                    // handler.
                    request.setAttribute(SPRINGMVC_BRIDGE_KEY, bridge);
                }
            }
        }
        String pageid = getAttribute(request, PAGE_ID, PAGEID_KEY);
        if(pageid != null){
            setAttribute(request, PAGE_ID, PAGEID_KEY, pageid);
        }
        String triggerid = getAttribute(request, TRIGGER_ID, TRIGGERID_KEY);
        if(triggerid != null){
            setAttribute(request, TRIGGER_ID, TRIGGERID_KEY, triggerid);
        }
        String cmd = getAttribute(request, EVENT_COMMAND_ID, EVENT_COMMAND_KEY);
        if(cmd != null){
            setAttribute(request, EVENT_COMMAND_ID, EVENT_COMMAND_KEY, cmd);
        }
        String data = getAttribute(request, EVENT_DATA_ID, EVENT_DATA_KEY);
        if(data != null){
            setAttribute(request, EVENT_DATA_ID, EVENT_DATA_KEY, data);
        }
    }
    /**
     * Checks four sources in fixed order: request parameter, request attribute, output flash map,
     * input flash map; the first non-null value wins. For example, after a redirect the parameter
     * and attribute are gone, so a value saved into the previous request's output flash map
     * arrives through the input flash map. Returns null when all four miss.
     */
    private static String getAttribute(HttpServletRequest request, String attr, String key){
        String value = request.getParameter(attr);
        if(value!=null) return value;
        value = (String) request.getAttribute(key);
        if(value!=null) return value;
        Map flashMap = (Map) request.getAttribute(OUTPUT_FLASH_MAP);
        if(flashMap != null){
            value = (String) flashMap.get(key);
        }
        if(value!=null) return value;
        flashMap = (Map) request.getAttribute(INPUT_FLASH_MAP);
        if(flashMap != null){
            return (String) flashMap.get(key);
        }
        return null;
    }
    /**
     * Writes under key to the request, and to the output flash map only when Spring has exposed
     * one on this request.
     */
    private void setAttribute(HttpServletRequest request, String attr, String key, String value){
        request.setAttribute(key, value);
        Map flashMap = (Map) request.getAttribute(OUTPUT_FLASH_MAP);
        if(flashMap != null){
            flashMap.put(key, value);
        }
    }

    /**
     * Always returns true, so the handler always runs; binder work happens only when a bridge is
     * open and the handler method carries ZKCommandLifecycle.
     */
    @Override
    public boolean preHandle(HttpServletRequest request,
                             HttpServletResponse response, Object handler) throws Exception {
        docheck0();
        syncDtid(request, response);
        Bridge bridge = getBridge(request);
        if(bridge != null) {
            // afterCompletion is not called for an interceptor whose preHandle throws, so the
            // bridge is closed here then.
            try {
                if (handler instanceof HandlerMethod) {
                    ZKCommandLifecycle zkCommand = ((HandlerMethod) handler).getMethodAnnotation(ZKCommandLifecycle.class);
                    if (zkCommand != null) {
                        // The target is the component whose uuid was posted as the trigger id,
                        // looked up in the bridged desktop.
                        Component comp = getTriggerTarget();
                        Binder binder = BinderUtil.getBinder(comp, true);

                        ZKValidationResult result = null;
                        String cmd = zkCommand.value();
                        // An empty annotation value falls back to the first path of the method's
                        // RequestMapping; e.g. a method mapped to doUpdate with a bare
                        // ZKCommandLifecycle runs command doUpdate. That fallback needs a
                        // RequestMapping with at least one value.
                        if ("".equals(cmd)) {
                            RequestMapping m = ((HandlerMethod) handler).getMethodAnnotation(RequestMapping.class);
                            cmd = m.value()[0];
                        }

                        // A LinkedHashSet drops duplicate properties and keeps insertion order;
                        // the same set is later handed to postHandle.
                        Set<Property> notifys = new LinkedHashSet<Property>();
                        if (!BinderHelper.doValidate(binder, cmd, notifys)) {//cmd is the method requestmapping value, ex. doUpdate, not the event handler like onClick
                            // On failure, the result records binder, command and false, and
                            // validation's notifications are fired at once. No set is stored for
                            // postHandle, so its after phases are skipped.
                            result = new ZKValidationResultImpl(binder, cmd, false);
                            BinderHelper.fireNotifyChanges(binder, notifys);
                        } else {
                            // Phases follow the binder command order, save before and then load
                            // before, each given notifys to collect the properties it affects.
                            BinderHelper.doSaveBefore(binder, cmd, notifys);
                            BinderHelper.doLoadBefore(binder, cmd, notifys);

                            // The execute phase's notifications are not fired here; they wait in
                            // the request until postHandle runs the after phases.
                            BinderHelper.doExecute(binder, cmd, notifys);

                            //to post handle
                            request.setAttribute(SPRINGMVC_BIND_NOTIFICATIONS_KEY, notifys);
                        }

                        //keep the validation result on the request so the handler can read it
                        request.setAttribute(VALIDATION_RESULT_KEY, result);
                    }
                }
            } catch (Exception e) {
                // Closing before rethrowing stops the bridge from outliving a request whose
                // handler is never reached.
                closeBridge(request);
                throw e;
            }
        }
        return true;
    }

    /**
     * preHandle stores null under this key when validation passes and a result object only when it
     * fails, so callers must handle null.
     */
    public static ZKValidationResult getValidationResult() {
        Execution exec = Executions.getCurrent();
        if (exec == null) throw new UiException("The current request is not in ZK world.");
        return (ZKValidationResult) exec.getAttribute(VALIDATION_RESULT_KEY);
    }

    /**
     * Returns null when no component matches the posted trigger id; throws UiException via
     * getTriggerTarget when no execution is current.
     */
    public static Binder getBinder() {
        Component comp = getTriggerTarget();
        return comp == null ? null : BinderUtil.getBinder(comp, true);
    }

    /**
     * Null until syncDtid opens a bridge, and null again after closeBridge.
     */
    public static Bridge getBridge(HttpServletRequest request){
        return (Bridge)request.getAttribute(SPRINGMVC_BRIDGE_KEY);
    }

    /**
     * The page id comes from the same parameter, attribute and flash-map lookup as the other ids,
     * and is resolved within the current desktop.
     */
    public static Page getPage() {
        Execution exec = Executions.getCurrent();
        if (exec != null) {
            String pageid = getAttribute((HttpServletRequest) exec.getNativeRequest(), PAGE_ID, PAGEID_KEY);
            return exec.getDesktop().getPageIfAny(pageid);
        } else {
            throw new UiException("The current request is not in ZK world.");
        }
    }

    public static Desktop getDesktop() {
        Execution exec = Executions.getCurrent();
        if (exec != null) {
            return exec.getDesktop();
        } else {
            throw new UiException("The current request is not in ZK world.");
        }
    }

    /**
     * The trigger id is a component uuid, so the lookup is by uuid, not by component id.
     */
    public static Component getTriggerTarget() {
        Execution exec = Executions.getCurrent();
        if (exec != null) {
            String triggerid = getAttribute((HttpServletRequest) exec.getNativeRequest(), TRIGGER_ID, TRIGGERID_KEY);
            return exec.getDesktop().getComponentByUuidIfAny(triggerid);
        } else {
            throw new UiException("The current request is not in ZK world.");
        }
    }

    /**
     * Rebuilds the client event from the posted trigger uuid, command name and JSON data. Returns
     * null when no command was posted, and throws UiException for a command none of the branches
     * handle.
     */
    public static Event getTriggerEvent() {
        Execution exec = Executions.getCurrent();
        if (exec != null) {
            final String uuid = getAttribute((HttpServletRequest) exec.getNativeRequest(), TRIGGER_ID, TRIGGERID_KEY);
            final String cmd = getAttribute((HttpServletRequest) exec.getNativeRequest(), EVENT_COMMAND_ID, EVENT_COMMAND_KEY);
            if(cmd != null) {
                final String data = getAttribute((HttpServletRequest) exec.getNativeRequest(), EVENT_DATA_ID, EVENT_DATA_KEY);
                Map<String, Object> decdata = (Map<String, Object>) JSONValue.parse(data); // decode the JSON event data for the AU request
                AuRequest request = new AuRequest(getDesktop(), uuid, cmd, decdata);
                request.activate(); // convert
                // map the AU command to its event
                if (cmd.equals("onClick") || cmd.equals("onDoubleClick") || cmd.equals("onRightClick") || cmd.equals("onMouseOver") || cmd.equals("onMouseOut")) {
                    return MouseEvent.getMouseEvent(request);
                } else if (cmd.equals("onOK") || cmd.equals("onCancel") || cmd.equals("onCtrlKey")) {
                    return KeyEvent.getKeyEvent(request);
                } else if (cmd.equals("onMove")) {
                    return MoveEvent.getMoveEvent(request);
                } else if (cmd.equals("onSize")) {
                    return SizeEvent.getSizeEvent(request);
                } else if (cmd.equals("onAfterSize")) {
                    return AfterSizeEvent.getAfterSizeEvent(request);
                } else if (cmd.equals("onZIndex")) {
                    return ZIndexEvent.getZIndexEvent(request);
                } else if (cmd.equals("onDrop")) {
                    return DropEvent.getDropEvent(request);
                } else if (cmd.equals("onSwipe")) {
                    return SwipeEvent.getSwipeEvent(request);
                } else if (cmd.equals("onRender")) {
                    return RenderEvent.getRenderEvent(request);
                } else if (cmd.equals("onStub")) {
                    return StubEvent.getStubEvent(request);
                } else if (cmd.equals("onURIChange")) {
                    return URIEvent.getURIEvent(request);
                } else if (cmd.equals("onSelect")) {
                    return SelectEvent.getSelectEvent(request);
                } else if (cmd.equals("onSelection")) {
                    return SelectionEvent.getSelectionEvent(request);
                } else if (cmd.equals("onChange")) {
                    // onChange reads the text from the component itself, so the trigger must be an
                    // InputElement, or the cast throws ClassCastException.
                    return new InputEvent(cmd, request.getComponent(),
                            ((InputElement)request.getComponent()).getRawText(), null,
                            AuRequests.getBoolean(request.getData(), "bySelectBack"),
                                    AuRequests.getInt(request.getData(), "start", 0));
                } else if (cmd.equals("onChanging")) {
                    // onChanging uses the value the client sent, with an empty string when absent.
                    // In both input branches, start defaults to 0.
                    Object clientv = request.getData().get("value");
                    return new InputEvent(cmd, request.getComponent(),
                            clientv == null ? "" : clientv.toString(), null,
                            AuRequests.getBoolean(request.getData(), "bySelectBack"),
                            AuRequests.getInt(request.getData(), "start", 0));
                } else if (cmd.equals("onCheck")) {
                    return CheckEvent.getCheckEvent(request);
                } else if (cmd.equals("onOpen")) {
                    return OpenEvent.getOpenEvent(request);
                } else if (cmd.equals("onClientInfo")) {
                    return ClientInfoEvent.getClientInfoEvent(request);
                } else if (cmd.equals("onMaximize")) {
                    return MaximizeEvent.getMaximizeEvent(request);
                } else if (cmd.equals("onScroll")) {
                    return ScrollEvent.getScrollEvent(request);
                } else if (cmd.equals("onSort")) {
                    return SortEvent.getSortEvent(request);
                } else if (cmd.equals("onBookmarkChange")) {
                    return BookmarkEvent.getBookmarkEvent(request);
                } else if (cmd.equals("onPaging")) {
                    return PagingEvent.getPagingEvent(request);
                }
            } else {
                return null;
            }
            // Reached only when a command was posted but matched none of the names above.
            throw new UiException("Not supported yet! [" + cmd + "]");
        } else {
            throw new UiException("The current request is not in ZK world.");
        }
    }

    /**
     * The command name is derived exactly as in preHandle, so both halves of the lifecycle act on
     * the same command.
     */
    @Override
    public void postHandle(HttpServletRequest request,
                           HttpServletResponse response, Object handler, ModelAndView modelAndView)
            throws Exception {
        docheck0();
        //notify binder
        if(handler instanceof HandlerMethod && getBridge(request) != null){
            ZKCommandLifecycle zkCommand = ((HandlerMethod)handler).getMethodAnnotation(ZKCommandLifecycle.class);
            if(zkCommand!=null){
                Component comp = getTriggerTarget();
                Binder binder = BinderUtil.getBinder(comp, true);

                String cmd = zkCommand.value();
                if("".equals(cmd)){
                    RequestMapping m = ((HandlerMethod) handler).getMethodAnnotation(RequestMapping.class);
                    cmd = m.value()[0];
                }

                // Null when validation failed or preHandle did no binder work, which skips the
                // after phases.
                Set<Property> notifys = (Set<Property>) request.getAttribute(SPRINGMVC_BIND_NOTIFICATIONS_KEY);
                if(notifys != null){
                    BinderHelper.doSaveAfter(binder, cmd, notifys);
                    BinderHelper.doLoadAfter(binder, cmd, notifys);
                    // Removed before firing, so a repeated postHandle on the same request finds
                    // null and cannot run the after phases twice.
                    request.removeAttribute(SPRINGMVC_BIND_NOTIFICATIONS_KEY);

                    BinderHelper.fireNotifyChanges(binder, notifys);
                }
            }
            // Runs whether or not ZKCommandLifecycle is present. Each listed property is notified
            // on the view model of the trigger's binder, so a binder must be found for the
            // trigger.
            ZKNotifyChange notifyChange = ((HandlerMethod)handler).getMethodAnnotation(ZKNotifyChange.class);
            if(notifyChange != null){
                Binder binder = getBinder();
                for(String property : notifyChange.value()){
                    binder.notifyChange(binder.getViewModel(), property);
                }
            }
        }
        // A forward hands the request to another handler, so the bridge is closed now; the later
        // closeBridge in afterCompletion then finds nothing to close.
        if(modelAndView != null && modelAndView.getViewName()!=null && modelAndView.getViewName().startsWith("forward:")){//close bridge
            closeBridge(request);
        }
    }

    /**
     * Removing the request attribute makes later getBridge calls return null. Calling this again
     * is harmless.
     */
    public static void closeBridge(HttpServletRequest request){
        Bridge bridge = getBridge(request);
        if(bridge != null){
            bridge.close();
            request.removeAttribute(SPRINGMVC_BRIDGE_KEY);
        }
    }
    @Override
    public void afterCompletion(HttpServletRequest request,
                                HttpServletResponse response, Object handler, Exception ex) throws Exception {
        docheck0();
        // Runs on every completion once preHandle has returned, even after an exception, so no
        // bridge stays open past a request.
        closeBridge(request);
    }
}
