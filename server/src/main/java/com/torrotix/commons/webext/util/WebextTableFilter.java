/*
 * Turns a table request's query parameters into paging, order, filter and output settings held in
 * the inherited QueryFilter state, then runs them as Hibernate criteria over one mapped class.
 * getResult builds the criteria twice through createCriteria: once as a row count with no order or
 * paging, and once for the page itself, so the total and the page use identical filters. Each
 * filter value arrives as text and is converted to its property's type from the class metadata
 * before its restriction is added. Malformed numbers, names or UUIDs surface as runtime exceptions
 * rather than as empty results.
 */
package com.torrotix.commons.webext.util;

import com.torrotix.integration.origami.commons.util.query.QueryFilter;
import com.torrotix.integration.origami.commons.util.query.QueryResult;
import com.torrotix.security.persistence.hibernate.HibernateSecurityConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.metadata.ClassMetadata;

/**
 * A query over the persistent objects of one class, set up from the query parameters of a table
 * request and run in the current session of the security persistence:
 * <ul>
 * <li>rowsPerPage, pageNumber: the page (all rows when not given)</li>
 * <li>orderField, sortType ("asc" or "desc"): the order</li>
 * <li>filterFields: the filtered properties, each with filterValue_&lt;field&gt; (repeatable) and
 * filterType_&lt;field&gt; (eq, like, gt, ge, lt, le, in, ne, null, notnull, range; eq when not
 * given)</li>
 * <li>outputType: the JSON parts wanted (repeatable, see {@link JSONOutputType})</li>
 * </ul>
 * Filter values are converted to the type of their property.
 */
public class WebextTableFilter<T> extends QueryFilter {

    /**
     * Root class of both criteria, key for the metadata lookup, and the target of each row cast.
     */
    private final Class<T> type;
    private final List<JSONOutputType> outputTypes = new ArrayList<JSONOutputType>();

    public WebextTableFilter(UriInfo uriInfo, HttpServletRequest request, Class<T> type) {
        this.type = type;
        MultivaluedMap<String, String> params = uriInfo.getQueryParameters();
        String rowsPerPage = params.getFirst("rowsPerPage");
        if (rowsPerPage != null) {
            // Non-numeric text throws NumberFormatException here; when the parameter is absent
            // nothing is set and the inherited default stays.
            setRowsPerPage(Integer.parseInt(rowsPerPage));
        }
        String pageNumber = params.getFirst("pageNumber");
        if (pageNumber != null) {
            setPageNumber(Integer.parseInt(pageNumber));
        }
        setOrderField(params.getFirst("orderField"));
        // Anything but desc (case ignored) sorts ascending, and so does a missing sortType.
        setDescending("desc".equalsIgnoreCase(params.getFirst("sortType")));
        List<String> fields = params.get("filterFields");
        if (fields != null) {
            for (String field : fields) {
                String filterType = params.getFirst("filterType_" + field);
                List<String> values = params.get("filterValue_" + field);
                // Values are copied as Objects because createCriteria swaps them for converted
                // ones. eq, ne, like and the comparisons read the first value, range reads the
                // first two, in reads all of them, and null and notnull read none.
                addFilter(field, filterType == null ? FilterType.EQUALS : FilterType.fromParamValue(filterType),
                        values == null ? new ArrayList<Object>() : new ArrayList<Object>(values));
            }
        }
        List<String> types = params.get("outputType");
        if (types != null) {
            for (String outputType : types) {
                // Names match the enum after upper-casing, so linked gives LINKED; an unknown name
                // throws IllegalArgumentException.
                outputTypes.add(JSONOutputType.valueOf(outputType.toUpperCase()));
            }
        }
    }

    /**
     * @return the JSON parts the request asked for
     */
    public JSONOutputType[] getRequestedOutputTypes() {
        // An empty array means no outputType was given, which AbstractResource.toJSON treats as
        // basic only.
        return outputTypes.toArray(new JSONOutputType[outputTypes.size()]);
    }

    /**
     * @return the requested page of the matching objects, with the number of all matching ones
     */
    public QueryResult<T> getResult() {
        // The query runs in whatever session the security persistence's lookup holds; this method
        // neither opens nor closes it.
        Session session = HibernateSecurityConfig.getInstance().getSessionLookup().getSession();
        ClassMetadata metadata = session.getSessionFactory().getClassMetadata(type);

        Criteria count = createCriteria(session, metadata);
        count.setProjection(Projections.rowCount());
        // Reading the count through Number accepts whichever numeric type the rowCount projection
        // yields.
        long total = ((Number) count.uniqueResult()).longValue();

        // A fresh criteria is needed because the first one now carries the count projection.
        Criteria query = createCriteria(session, metadata);
        if (getOrderField() != null) {
            query.addOrder(isDescending() ? Order.desc(getOrderField()) : Order.asc(getOrderField()));
        }
        // Paging is applied only when rowsPerPage differs from DEFAULT_PAGE_SIZE; otherwise every
        // matching row is returned.
        if (getRowsPerPage() != DEFAULT_PAGE_SIZE) {
            query.setFirstResult(getStartRecord());
            query.setMaxResults(getRowsPerPage());
        }
        QueryResult<T> result = new QueryResult<T>(this);
        result.setResults(castAll(query.list()));
        result.setTotalRecords(total);
        return result;
    }

    private List<T> castAll(List<?> rows) {
        List<T> result = new ArrayList<T>(rows.size());
        for (Object row : rows) {
            result.add(type.cast(row));
        }
        return result;
    }

    private Criteria createCriteria(Session session, ClassMetadata metadata) {
        Criteria criteria = session.createCriteria(type);
        for (Filter filter : getFilters()) {
            String field = filter.getFieldName();
            List<Object> values = new ArrayList<Object>();
            // Conversion comes first so that, for example, the text 42 compares with a Long
            // property as 42L rather than as a string.
            for (Object value : filter.getValues()) {
                values.add(convert(metadata, field, value));
            }
            switch (filter.getFilterType()) {
                case EQUALS:
                    criteria.add(Restrictions.eq(field, values.get(0)));
                    break;
                case NOT_EQUALS:
                    criteria.add(Restrictions.ne(field, values.get(0)));
                    break;
                case LIKE:
                    // Case-insensitive substring match, so a value of smi matches Smith.
                    criteria.add(Restrictions.ilike(field, String.valueOf(values.get(0)), MatchMode.ANYWHERE));
                    break;
                case GREATER_THAN:
                    criteria.add(Restrictions.gt(field, values.get(0)));
                    break;
                case GREATER_OR_EQUAL:
                    criteria.add(Restrictions.ge(field, values.get(0)));
                    break;
                case LESS_THAN:
                    criteria.add(Restrictions.lt(field, values.get(0)));
                    break;
                case LESS_OR_EQUAL:
                    criteria.add(Restrictions.le(field, values.get(0)));
                    break;
                case IN:
                    criteria.add(Restrictions.in(field, values));
                    break;
                case NULL:
                    criteria.add(Restrictions.isNull(field));
                    break;
                case NOT_NULL:
                    criteria.add(Restrictions.isNotNull(field));
                    break;
                case RANGE:
                    // Both bounds are inclusive, as with SQL BETWEEN, so a range of 10 and 20
                    // keeps both 10 and 20.
                    criteria.add(Restrictions.between(field, values.get(0), values.get(1)));
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported filter type " + filter.getFilterType());
            }
        }
        return criteria;
    }

    /**
     * Turns a filter value given as text into the type of the property.
     */
    private static Object convert(ClassMetadata metadata, String field, Object value) {
        // Values that are not text pass through unchanged, and so does any value when the class
        // has no metadata.
        if (!(value instanceof String) || metadata == null) {
            return value;
        }
        String text = (String) value;
        Class<?> propertyType = metadata.getPropertyType(field).getReturnedClass();
        if (propertyType == Long.class || propertyType == long.class) {
            return Long.valueOf(text);
        }
        if (propertyType == Integer.class || propertyType == int.class) {
            return Integer.valueOf(text);
        }
        if (propertyType == Boolean.class || propertyType == boolean.class) {
            // Any text but true (case ignored) gives false rather than an error.
            return Boolean.valueOf(text);
        }
        if (propertyType == UUID.class) {
            return UUID.fromString(text);
        }
        if (propertyType.isEnum()) {
            // Enum names must match a constant exactly, case included.
            return enumValue(propertyType, text);
        }
        return text;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object enumValue(Class<?> enumType, String name) {
        // The raw Class lets Enum.valueOf take a type that is known only at runtime.
        return Enum.valueOf((Class) enumType, name);
    }
}
