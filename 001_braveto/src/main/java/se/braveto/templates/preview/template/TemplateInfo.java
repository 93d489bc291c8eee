/*
 * Immutable value holding a template's name, path and package, with a null package stored as an
 * empty string. Instances sort by name alone, and the name and path can also be read with each
 * backslash turned into a forward slash.
 */
package se.braveto.templates.preview.template;

import javax.annotation.Nullable;

public class TemplateInfo implements Comparable<TemplateInfo>
{
    private final String _name;
    private final String _path;
    private final String _package;

    public TemplateInfo(String name, String path, @Nullable String packageName)
    {
        _name = name;
        _path = path;
        _package = packageName == null ? "" : packageName;
    }

    public String getName()
    {
        return _name;
    }

    public String getPath()
    {
        return _path;
    }

    public String getUnixPath()
    {
        // The regex matches one literal backslash, so a path like a\b comes back as a/b.
        return _path.replaceAll("\\\\", "/");
    }

    public String getUnixName()
    {
        return _name.replaceAll("\\\\", "/");
    }

    public String getPackage()
    {
        return _package;
    }

    @Override
    public int compareTo(TemplateInfo other)
    {
        return _name.compareTo(other._name);
    }
}
