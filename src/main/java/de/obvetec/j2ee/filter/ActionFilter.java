/*
 * Runs a RequestAction chosen by name; the constructor hands "/IMX_ACTION" to the UrlPathFilter
 * base. Actions come from several places: the action-mapping init parameter, registerAction on an
 * instance, and classes named in the request. Static registerActionOnDefault also supplies them:
 * it targets the default ActionFilter or, while no named filter is initialized, parks them in a
 * static map. handleFilterRequest tries the instance map, then the parked actions flushed on a
 * miss, then implicit registration for dotted names, then the default action under the null key,
 * and finally sends 404.
 */
package de.obvetec.j2ee.filter;

import de.obvetec.util.ErrorLogger;
import de.obvetec.util.ReflectionHelper;
import de.obvetec.util.Strings;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * this filter executes registered actions on the path /IMX_ACTION
 */
public class ActionFilter extends UrlPathFilter
{
    private static final ErrorLogger logger = ErrorLogger.getLogger(ActionFilter.class);
    public static final String PARAM_ACTION_MAPPING = "action-mapping";
    public static final String DEFAULT_URL_SUFFIX = "/IMX_ACTION";

    /**
     * The null key holds the default action. The synchronizedMap wrapper keeps single get and put
     * calls from concurrent requests apart.
     */
    private final Map<String, RequestAction> name2action = Collections
                    .synchronizedMap(new HashMap<String, RequestAction>(2));
    
    public interface RequestAction
    {
        void execute(HttpServletRequest req, HttpServletResponse response)
                        throws IOException, ServletException;
    }
    
    /**
     * Only classes implementing this may be instantiated by tryImplicitRegister from a class name
     * in the request. Any other class is answered with 403.
     */
    public interface AutoRegisterRequestAction extends RequestAction
    {
        // just a marker
    }

    public static abstract class DefaultRequestAction implements RequestAction
    {

        /**
         * The filter calls this overload for every DefaultRequestAction and passes the requested
         * name. This lets one instance registered as the default still tell which name was asked
         * for.
         */
        public abstract void execute(String actionName, HttpServletRequest req, HttpServletResponse response) throws IOException, ServletException;

        public void execute(HttpServletRequest req, HttpServletResponse response)
                        throws IOException
        {
            // just a stub for implementing RequestAction. The filter will call 
            // execute(String actionName, HTTP...) with the action name if the subclass 
            // overrides the method above and this method is not called 
        }
        
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
        super.init(filterConfig);

        // Entries are separated by commas or newlines, each "name=class" split at the last '='. So
        // "save=x.SaveAction" registers a new x.SaveAction under "save". Any failure aborts init
        // with ServletException.
        List<String> mappingList = getInitParameterAsList(filterConfig.getInitParameter(PARAM_ACTION_MAPPING));
        for (String mapping : mappingList)
        {
            String[] parts = Strings.splitAtLast(mapping, '=');
            try
            {
                RequestAction action = (RequestAction)ReflectionHelper.getInstance(parts[1].trim());
                registerAction(parts[0].trim(), action);
            }
            catch (Exception e)
            {
                logger.error(e.getMessage(), e);
                throw new ServletException("invalid filter configuration in mapping " + mapping, e);
            }
        }
    }

    /**
     * Lets the static helpers reach an ActionFilter through getDefaultFilter. That is the instance
     * named "ActionFilter", the one flagged default-filter, or the only one configured.
     */
    private static final TypeSpecificData<ActionFilter>classData = new TypeSpecificData<ActionFilter> (ActionFilter.class);

    @Override
    protected TypeSpecificData getTypeSpecificData()
    {
        return classData;
    }

    @Override
    protected void handleFilterRequest(String actionName, HttpServletRequest req, HttpServletResponse response) throws IOException, ServletException
    {
        RequestAction action = name2action.get(actionName);
        if (action == null)
        {
            // first try to register actions
            synchronized (ActionFilter.class)
            {
                // Parked actions go to the default filter, which need not be this instance. The
                // map is set to null afterwards so the flush runs once. The lock is the one
                // preregisterAction holds, so nothing is parked during the flush.
                if (preregisteredActions != null)
                {
                    for (Map.Entry<String, RequestAction> actionEntry: preregisteredActions.entrySet())
                    {
                        registerActionOnDefault(actionEntry.getKey(), actionEntry.getValue());
                    }
                    preregisteredActions = null; // don't do those actions again
                    action = name2action.get(actionName);
                }
            }
            // Only dotted names are tried as class names, so a plain name such as "save" never
            // loads a class.
            if (action == null && actionName.contains("."))
            {
            	// not just a path
                try
                {
                    // if not found try implicit registering
                    action = tryImplicitRegister(actionName);
                }
                catch (UrlPathFilter.SendErrorException e)
                {
                    // The status is 403 for a class that does not implement
                    // AutoRegisterRequestAction and 409 when creating the instance fails.
                    response.sendError(e.getResponseCode(), e.getMessage());
                    logger.error(e.getMessage() + " (response code " + e.getResponseCode() + ")");
                    return;
                }
            }
        }
        // Any name still unmatched falls to the default action, including dotted names for which
        // no class exists.
        if (action == null)
        {
            // now try default
            action = name2action.get(null);
        }
        if (action == null)
        {
            String msg = "no action registered for action name " + actionName;
            logger.warn(msg);
            response.sendError(HttpServletResponse.SC_NOT_FOUND, msg);
            return;
        }
        if (action instanceof DefaultRequestAction)
        {
            ((DefaultRequestAction)action).execute(actionName, req, response);
        }
        else
        {
            action.execute(req, response);
        }
    }
    
    /**
     * Returns the new action, or null when no class of that name exists so that the default action
     * can still answer. It throws SendErrorException to make the caller send an error status.
     */
    private RequestAction tryImplicitRegister(String actionName) throws SendErrorException
    {
        // only works for action classes that provide an appropriate constructor
        try
        {
            // first check explicitly that we have an auto-register class.
            // the reason is that we don't want to log an error on class not found
            // Loaded without running its static initializer, which only an action may do.
            Class<?> clazz = Class.forName(actionName, false, ActionFilter.class.getClassLoader());
            if (!AutoRegisterRequestAction.class.isAssignableFrom(clazz))
            {
                throw new SendErrorException(HttpServletResponse.SC_FORBIDDEN, 
                        "Requested action is not registered and must not be automaticly registered.");
            }
        }
        catch (ClassNotFoundException e)
        {
            if (actionName.contains("."))
            {
                // something like a class name was there. So it may become an
                // error to have a requested but missing implementation
                logger.error(e.getMessage(), e);
            }
            else
            {
                // check for debug, as this might be a common case where the 
            	// requested action was really just a path.
                if (logger.isDebugEnabled()) logger.debug(e.getMessage());
            }
            // allow to call the path for default action
            return null;
        }
        try
        {
            AutoRegisterRequestAction action = (AutoRegisterRequestAction)ReflectionHelper.getInstance(actionName);
            // Registered under the full class name, so later requests for it are found in
            // name2action without reflection.
            registerAction(actionName, action);
            return action;
        }
        catch (Exception e)
        {
            String msg = e.getMessage();
            logger.error(msg, e);
            throw new SendErrorException(HttpServletResponse.SC_CONFLICT, msg);
        }
    }

    public void registerAction(String actionName, RequestAction action)
    {
        // put returns the replaced action, so a later registration under the same name wins and
        // only logs a warning.
        RequestAction oldAction = name2action.put(actionName, action);
        if (oldAction != null)
        {
            if (actionName != null)
            {
                logger.warn("registered action for " + actionName + " replaces old action " + oldAction);
            } 
            else
            {
                logger.warn("registered default action " + action + " replaces old default action " + oldAction);
            }
        }
    }
    
    public void registerDefaultAction(DefaultRequestAction action)
    {
        registerAction(null, action);
    }

    /**
     * Once any NamedHttpFilter of any type is initialized, this registers straight on the default
     * ActionFilter. getDefaultFilter throws IllegalStateException if none of the initialized
     * filters is an ActionFilter. Before that, the action is parked until a request misses.
     */
    public static void registerActionOnDefault(String actionName, RequestAction action)
    {
        if (filtersAvailable())
        {
            getDefaultFilter(classData).registerAction(actionName, action);
        }
        else
        {
            preregisterAction(actionName, action);
        }
    }
    
    public static void registerDefaultActionOnDefaultFilter(DefaultRequestAction defaultAction)
    {
        registerActionOnDefault(null, defaultAction);
    }

    /**
     * Being static synchronized, it locks ActionFilter.class like the flush in
     * handleFilterRequest. A later park under the same name overwrites the earlier one.
     */
    private static synchronized void preregisterAction(String actionName, RequestAction action)
    {
        if (preregisteredActions == null)
        {
            preregisteredActions = Collections.synchronizedMap(new HashMap<String,RequestAction>(2));
        }
        preregisteredActions.put(actionName, action);
    }
    private static Map<String, RequestAction> preregisteredActions = null; 

    public ActionFilter()
    {
        super(DEFAULT_URL_SUFFIX);
        setPathContainsPreferred(true);
    }

    /**
     * Each path builder delegates to the default ActionFilter, so each throws
     * IllegalStateException when no ActionFilter has been initialized.
     */
    public static String buildPath(String actionName)
    {
        return getDefaultFilter(classData).buildFilterRequestPath(actionName, null);
    }
    /** 
     * IMPORTANT: query string must be encoded already!
     */
    public static String buildPathWithQueryParameters(String actionName, String query)
    {
        return getDefaultFilter(classData).buildFilterRequestPath(actionName, query);
    }

    public static String buildPath(String actionName, HttpServletRequest request)
    {
        return getDefaultFilter(classData).buildFilterRequestPath(actionName, request, null);
    }


}
