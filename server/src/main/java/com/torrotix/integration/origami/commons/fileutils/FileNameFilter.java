package com.torrotix.integration.origami.commons.fileutils;

import com.torrotix.integration.origami.commons.util.FileFilterToRegex;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Filters file names, applying a list of whitelists and blacklists to filter out unwanted files.
 */
public class FileNameFilter
{
    /**
     * One pattern, plus whether a match includes or excludes the name.
     */
    private static class FilterRule
    {
        Pattern filter;
        boolean includeFilter = true;

        FilterRule(Pattern filter, boolean includeFilter)
        {
            this.filter = filter;
            this.includeFilter = includeFilter;
        }
    }

    /**
     * Rules are kept in the order given, and a later matching rule overrides an earlier one.
     */
    List<FilterRule> filterList = new ArrayList<FilterRule>();


    /**
     * A constructor to simplify creation of multiple filename filters.
     *
     * @param filterArray A list of strings to filter by. Each string starts with a '+' (for whitelist) or '-'
     * (for blacklist), followed by a file filter pattern. Strings starting with anything else are ignored.
     */
    public FileNameFilter(String[] filterArray)
    {
        if (filterArray != null)
        {
            for (String element : filterArray)
            {
                String filter = element.trim();
                if (filter.isEmpty())
                {
                    continue;
                }

                // The leading sign character is stripped, and the rest is converted into the
                // pattern.
                Pattern pattern = FileFilterToRegex.convert(filter.substring(1));
                if (filter.startsWith("+"))
                {
                    filterList.add(new FilterRule(pattern, true));
                }
                else if (filter.startsWith("-"))
                {
                    filterList.add(new FilterRule(pattern, false));
                }
            }
        }
    }


    /**
     * A constructor to simplify creation of multiple filename filters.
     *
     * @param filters A list of strings to filter by. Each string starts with a '+' (for whitelist) or '-'
     * (for blacklist), followed by a file filter pattern. Strings starting with anything else are ignored.
     */
    public FileNameFilter(List<String> filters)
    {
        if (filters != null)
        {
            for (String filter : filters)
            {
                filter = filter.trim();
                if (filter.isEmpty())
                {
                    continue;
                }

                // Same handling as the array constructor: strip the sign, convert the rest, keep
                // the given order.
                Pattern pattern = FileFilterToRegex.convert(filter.substring(1));
                if (filter.startsWith("+"))
                {
                    filterList.add(new FilterRule(pattern, true));
                }
                else if (filter.startsWith("-"))
                {
                    filterList.add(new FilterRule(pattern, false));
                }
            }
        }
    }


    /*
     * The last matching rule decides; input that matches no rule is included.
     */
    public boolean isIncluded(String input)
    {
        // Null input is never included, even when the rule list is empty.
        boolean result = false;

        if (input != null)
        {
            // Non-null input starts out included, so it stays included when there are no rules or
            // no rule matches.
            result = true;
            // Every rule is checked instead of stopping at the first match, so the last matching
            // rule wins. For example, with rules +A then -B, a name matching both A and B is
            // excluded, and a name matching only A is included.
            for (FilterRule rule : filterList)
            {
                if (rule.filter.matcher(input).matches())
                {
                    result = rule.includeFilter;
                }
            }
        }

        return result;
    }

    /*
    * Input is excluded only when the last matching rule is an exclude rule.
    */
    public boolean isExcluded(String input)
    {
        // For non-null input this is the negation of isIncluded. Null input is reported as neither
        // included nor excluded.
        boolean result = false;

        if (input != null)
        {
            for (FilterRule rule : filterList)
            {
                if (rule.filter.matcher(input).matches())
                {
                    result = !rule.includeFilter;
                }
            }
        }

        return result;
    }
}
