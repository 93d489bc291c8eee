/*
 * Scans the template directory tree once at construction for Velocity ".vm" files and groups them
 * into lists by their leading category folder, such as "authenticator" or "layouts". Only the
 * "core" subdirectory is scanned. Each hit becomes a TemplateInfo holding its path relative to the
 * core or overrides folder, that path without ".vm", and the package name. The class also derives
 * the core, overrides and template-areas directories from the base path, and gives
 * ResourceController the messages path and a dotted namespace for a request path.
 */
package se.braveto.templates.preview;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.braveto.templates.preview.template.TemplateInfo;

public class TemplateProvider
{
    private final String _staticAssetsPath;
    private final String _templateBasePath;
    private static final Logger _logger = LoggerFactory.getLogger(TemplateProvider.class);

    private final String _templateCorePath;
    private final String _templateOverridesPath;

    private final String _templateAreasPath;

    private final String _messagesPath;
    /**
     * Built by the constructor and keyed by category name, with each list holding the matching
     * templates in TemplateInfo's natural order.
     */
    private Map<String, List<TemplateInfo>> _templateLists;

    /**
     * The platform's separator, "/" on Unix-like systems; relative paths and category prefixes use
     * it too.
     */
    private static final String pathSeparator = System.getProperty("file.separator");

    TemplateProvider(String staticAssetsPath, String messagesPath, String templateBasePath)
    {
        _messagesPath = messagesPath;
        _staticAssetsPath = staticAssetsPath;
        _templateBasePath = templateBasePath;
        _templateCorePath = templateBasePath + pathSeparator + "core";
        _templateOverridesPath = templateBasePath + pathSeparator + "overrides";
        _templateAreasPath = templateBasePath + pathSeparator + "template-areas";

        // The scan runs last so that every path field it reads is already set.
        searchAllTemplates();
    }

    /**
     * Returns the map itself, not a copy.
     */
    Map<String, List<TemplateInfo>> getTemplateLists()
    {
        return _templateLists;
    }

    private void searchAllTemplates()
    {
        List<TemplateInfo> unsortedResult = new ArrayList<>();

        searchTemplates(_templateCorePath, unsortedResult);

        // Matching is a plain prefix test, so "/view" also takes paths under "/views". A template
        // whose relative path starts with none of the eight prefixes is collected but appears in
        // no list.
        List<TemplateInfo> authenticatorTemplates = unsortedResult.stream()
                .filter(it -> it.getPath().startsWith(pathSeparator + "authenticator"))
                .sorted()
                .collect(Collectors.toList());

        List<TemplateInfo> authenticationActionTemplates = unsortedResult.stream()
                .filter(it -> it.getPath().startsWith(pathSeparator + "authentication-action"))
                .sorted()
                .collect(Collectors.toList());

        List<TemplateInfo> protocolTemplates = unsortedResult.stream()
                .filter(it -> it.getPath().startsWith(pathSeparator + "protocol"))
                .sorted()
                .collect(Collectors.toList());

        List<TemplateInfo> layoutTemplates = unsortedResult.stream()
                .filter(it -> it.getPath().startsWith(pathSeparator + "layouts"))
                .sorted()
                .collect(Collectors.toList());

        List<TemplateInfo> viewTemplates = unsortedResult.stream()
                .filter(it -> it.getPath().startsWith(pathSeparator + "view"))
                .sorted()
                .collect(Collectors.toList());

        List<TemplateInfo> consentorTemplates = unsortedResult.stream()
                .filter(it -> it.getPath().startsWith(pathSeparator + "consentor"))
                .sorted()
                .collect(Collectors.toList());

        List<TemplateInfo> alarmsTemplates = unsortedResult.stream()
                .filter(it -> it.getPath().startsWith(pathSeparator + "alarms"))
                .sorted()
                .collect(Collectors.toList());

        List<TemplateInfo> userManagementTemplates = unsortedResult.stream()
                .filter(it -> it.getPath().startsWith(pathSeparator + "user-management"))
                .sorted()
                .collect(Collectors.toList());


        _templateLists = new HashMap<>();
        _templateLists.put("authenticator", authenticatorTemplates);
        _templateLists.put("authentication-action", authenticationActionTemplates);
        _templateLists.put("protocol", protocolTemplates);
        _templateLists.put("layouts", layoutTemplates);
        _templateLists.put("view", viewTemplates);
        _templateLists.put("consentor", consentorTemplates);
        _templateLists.put("alarms", alarmsTemplates);
        _templateLists.put("user-management", userManagementTemplates);
    }

    /**
     * Walks the tree depth-first and appends each qualifying file in the order listFiles gives,
     * which that method leaves unspecified; only the later category lists are sorted.
     */
    private void searchTemplates(String path, List<TemplateInfo> result)
    {
        File root = new File(path);
        File[] fileList = root.listFiles();

        // listFiles returns null when the path is not a directory or cannot be read, so a missing
        // core folder yields no templates rather than an error.
        if (fileList == null)
        {
            return;
        }
        for (File currentFile : fileList)
        {
            if (currentFile.isDirectory())
            {
                searchTemplates(currentFile.getAbsolutePath(), result);
            }
            else if (currentFile.getName().endsWith(".vm") && isIncluded(currentFile.getAbsolutePath()))
            {
                String relativePath = removePrefix(currentFile.getAbsolutePath());

                // getPackage receives the absolute path, so it looks for the core or overrides
                // folder anywhere in it.
                result.add(new TemplateInfo(relativePath, removeSuffix(relativePath), getPackage(currentFile.getAbsolutePath())));
                _logger.debug("Adding template {}", relativePath);
            }
        }
    }

    /**
     * A match at index 0 is not counted, while a keyword anywhere else in the absolute path, even
     * inside the base path, includes the file.
     */
    private boolean isIncluded(String filePath)
    {
        if (filePath.indexOf("authenticator") > 0)
        {
            return true;
        }
        if (filePath.indexOf("authentication-action") > 0)
        {
            return true;
        }
        if (filePath.indexOf("protocol") > 0)
        {
            return true;
        }
        if (filePath.indexOf("views") > 0)
        {
            return true;
        }
        if (filePath.indexOf("layouts") > 0)
        {
            return true;
        }
        if (filePath.indexOf("consentor") > 0)
        {
            return true;
        }
        if (filePath.indexOf("alarms") > 0)
        {
            return true;
        }
        if (filePath.indexOf("user-management") > 0)
        {
            return true;
        }

        return false;
    }

    /**
     * Example: with base "/t", "/t/core/authenticator/a.vm" becomes "/core/authenticator/a.vm" and
     * then "/authenticator/a.vm". A path under neither folder keeps its leading separator and
     * stays relative to the base.
     */
    private String removePrefix(String path)
    {
        String relativePath = path;
        if (path.startsWith(_templateBasePath))
        {
            relativePath = path.substring(_templateBasePath.length());
        }
        if (relativePath.startsWith(pathSeparator + "core"))
        {
            // "/core" has the same length as the separator plus "core" when the separator is one
            // character, so both are cut off together.
            return relativePath.substring("/core".length(), relativePath.length());
        }
        if (relativePath.startsWith(pathSeparator + "overrides"))
        {
            return relativePath.substring("/overrides".length(), relativePath.length());
        }
        return relativePath;
    }

    private String removeSuffix(String path)
    {
        if (path.endsWith(".vm"))
        {
            // 3 is the length of ".vm", so "/view/login.vm" becomes "/view/login".
            return path.substring(0, path.length() - 3);
        }

        return path;
    }

    @Nullable
    private String getPackage(String relativePath)
    {
        // Core is checked first, so a path containing both folder names reports "core"; null means
        // neither occurs.
        if (relativePath.contains(pathSeparator + "core"))
        {
            return "core";
        }
        else if (relativePath.contains(pathSeparator + "overrides"))
        {
            return "overrides";
        }

        return null;
    }

    /**
     * Drops the last segment and joins the rest with dots. For "/a/b/page.vm" the split gives "",
     * "a", "b", "page.vm", leaving ".a.b", whose leading dot comes from the empty first segment. A
     * single segment such as "page" gives an empty string.
     */
    String getTemplateNamespace(String path)
    {
        String[] splitPath = path.split("/");
        String[] noTemplatePath = Arrays.copyOf(splitPath, splitPath.length - 1);

        return String.join(".", noTemplatePath);
    }

    public String getTemplateBasePath()
    {
        return _templateBasePath;
    }

    public String getMessagesPath()
    {
        return _messagesPath;
    }

    public String getTemplateCorePath()
    {
        return _templateCorePath;
    }

    public String getTemplateOverridesPath()
    {
        return _templateOverridesPath;
    }

    public String getTemplateAreasPath()
    {
        return _templateAreasPath;
    }

    /**
     * Returns the same value as getTemplateBasePath.
     */
    public String getTemplateResourceString()
    {
        return _templateBasePath;
    }
}
