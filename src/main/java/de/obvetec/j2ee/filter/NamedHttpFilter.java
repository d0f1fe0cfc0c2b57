package de.obvetec.j2ee.filter;

import de.obvetec.util.ErrorLogger;
import de.obvetec.util.Strings;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

/**
 * this Http filter allow to get references to itself. This is useful if you have filter classes
 * that can be configured in other filters.
 * 
 * Simple usecase is just to have the filter searched by name, default names are equal to the class name
 * without package. So typically you will always configure these filters with an explicit name.
 */
public abstract class NamedHttpFilter extends HttpFilter
{
    private static final ErrorLogger logger  = ErrorLogger.getLogger(NamedHttpFilter.class);

    public static final String       PARAM_DEFAULT_FILTER = "default-filter";

    /**
     * Shared by all subclasses and keyed by the configured filter name, so a second filter with
     * the same name replaces the first. It is a plain HashMap filled during init.
     */
    protected static final Map<String, NamedHttpFilter> name2filter = new HashMap<String, NamedHttpFilter>(2);

    protected String                             filterName;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
        super.init(filterConfig);

        this.filterName = filterConfig.getFilterName();
        name2filter.put(filterName, this);

        checkForDefaultFilter(filterConfig, getTypeSpecificData());
    }

    // allows to have sub types with different default filters
    protected static class TypeSpecificData<T extends NamedHttpFilter>
    {
        /**
         * One instance per concrete subclass, kept in a static field there, so each type resolves
         * its own default filter.
         */
        private final Class<T> clazz;
        private Boolean        hasDefaultFilter = null;
        private T              defaultFilter    = null;

        public TypeSpecificData(Class<T> clazz)
        {
            super();
            this.clazz = clazz;
        }

    }

    protected abstract TypeSpecificData getTypeSpecificData();

    public static NamedHttpFilter getFilterByName(String filterName)
    {
        NamedHttpFilter filter = name2filter.get(filterName);
        if (filter == null) throw new IllegalArgumentException("Unknown filter:" + filterName);
        return filter;
    }

    /**
     * this is the entry point of a sub type and will create default mapping
     * if necessary. If no filter is configured an IllegalStateException will be thrown.
     */
    protected static <T extends NamedHttpFilter> T getDefaultFilter(TypeSpecificData<T> classData)
    {
        // Cached only on success. A failed lookup throws and is retried on the next call.
        if (classData.defaultFilter == null) classData.defaultFilter = findDefaultFilter(classData.clazz);
        return classData.defaultFilter;
    }

    /** 
     * this is only allowed if methods of the superclass will be used
     * At the beginning the hasDefaultFilter is undetermined but after 
     * any call to {@link #getDefaultFilter(TypeSpecificData)} 
     * it is set. 
     * We rely on the fact that starting up from a single thread this will
     * be a save behavior. 
     * @param classData
     * @return true if an instance is available
     */
    protected static <T extends NamedHttpFilter> boolean hasDefaultFilter(TypeSpecificData<T> classData)
    {
        // A false result is cached, so later calls keep returning false unless an init with
        // default-filter=true sets it.
        if (classData.hasDefaultFilter == null)
        {
            try
            {
                getDefaultFilter(classData);
                classData.hasDefaultFilter = Boolean.TRUE;
            }
            catch (IllegalStateException ise)
            {
                classData.hasDefaultFilter = Boolean.FALSE;
            }
        }
        return classData.hasDefaultFilter;
    }

    @SuppressWarnings("unchecked")    
    private static <T extends NamedHttpFilter> T findDefaultFilter(Class<T> filterClass)
    {
        // Simple class name, e.g. "de.obvetec.j2ee.filter.ActionFilter" gives "ActionFilter". A
        // filter configured under that name wins.
        String className = Strings.splitAtLast(filterClass.getName(), '.')[1];
        NamedHttpFilter defaultFilter = name2filter.get(className);
        if (defaultFilter == null)
        {
            Collection<? extends NamedHttpFilter> allFilters = name2filter.values();
            for (NamedHttpFilter filter: allFilters)
            {
                if (filterClass.isInstance(filter))
                {
                    // With several instances and none named after the class, the first one met in
                    // HashMap iteration order is kept, and that order is unpredictable.
                    if (defaultFilter != null)
                    {
                        logger.error("More than one filter of " + className + " configured, but no default filter defined.");
                    } 
                    else
                    {
                        defaultFilter = filter;
                    }
                }
            }
            if (defaultFilter == null)
            {
                String msg = "no filter of " + className + " configured";
                logger.error(msg);
                throw new IllegalStateException(msg);
            }
        }
        return (T)defaultFilter;
    }

    protected static boolean filtersAvailable()
    {
        // True once any NamedHttpFilter of any subtype has run init.
        return name2filter.size() > 0;
    }

    private void checkForDefaultFilter(FilterConfig filterConfig, TypeSpecificData classData)
    {
        // Only "true", in any case, marks the default. A second marked filter of the same type is
        // logged, and the first one stays.
        if ("true".equalsIgnoreCase(filterConfig.getInitParameter(PARAM_DEFAULT_FILTER)))
        {
            if (classData.defaultFilter == null)
            {
                classData.defaultFilter = this;
                classData.hasDefaultFilter = Boolean.TRUE;
            } 
            else
            {
                logger.error("multiple definition of default filter " + classData.defaultFilter.filterName + " and " + filterName);
            }
        }
    }

}
