/*
 * Resolves Velocity include paths to a template file in one of several package directories under a
 * base directory taken from a system property. For each include, the search list is chosen from
 * the area name in the context: a named area is tried first, then overrides, then core; the core
 * area searches core alone; no area or overrides searches overrides then core. The first directory
 * holding a readable file named after the include path plus .vm wins, and the path returned is
 * relative to the base directory. If no directory matches, the include fails with
 * TemplateNotFoundException.
 */
package se.braveto.templates.preview.velocity;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.List;
import java.util.Optional;

import org.apache.velocity.app.event.IncludeEventHandler;
import org.apache.velocity.context.Context;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.braveto.identityserver.errors.TemplateNotFoundException;
import se.braveto.identityserver.util.Joiners;
import se.braveto.identityserver.util.NullUtils;

public class PreviewerIncludeEventHandler implements IncludeEventHandler
{
    private static final Logger _logger = LoggerFactory.getLogger(PreviewerIncludeEventHandler.class);
    public static final String CORE_PACKAGE = "core";
    public static final String OVERRIDES_PACKAGE = "overrides";
    public static final String TEMPLATE_AREAS_PACKAGE = "template-areas";
    private static final String VELOCITY_FILE_EXTENSION = ".vm";

    private final TemplatePackageInfo _corePackage;
    private final TemplatePackageInfo _overridesPackage;
    private final TemplatePackageInfo _templateAreaPackage;

    public PreviewerIncludeEventHandler()
    {
        // Set by BravetoVelocityTemplateEngine before it initialises Velocity; without it no
        // package paths can be built.
        String templateBasePath = System.getProperty("se.braveto:identity-server:template-directory");
        if (templateBasePath == null)
        {
            throw new IllegalStateException("Include event handler was initialized without TEMPLATE_DIRECTORY");
        }

        _corePackage = new TemplatePackageInfo(templateBasePath, CORE_PACKAGE);
        _overridesPackage = new TemplatePackageInfo(templateBasePath, OVERRIDES_PACKAGE);
        _templateAreaPackage = new TemplatePackageInfo(templateBasePath, TEMPLATE_AREAS_PACKAGE);
    }

    @Override
    public String includeEvent(Context context,
                               String includeResourcePath,
                               String currentResourcePath,
                               String directiveName)
    {
        // Worked example: area dark gives template-areas/dark, then overrides, then core, in that
        // order.
        List<TemplatePackageInfo> searchDirectories = getSearchDirectories(context);

        _logger.debug("Attempting to find resource : {}", includeResourcePath);

        // The stream is lazy, so directories after the first match are never checked on disk.
        Optional<String> maybeTemplatePath = searchDirectories.stream()
                .map(pkg -> getTemplatePathIfExists(includeResourcePath, pkg))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst();

        if (maybeTemplatePath.isPresent())
        {
            return maybeTemplatePath.get();
        }

        _logger.warn("Template not found: {}, included from {}", includeResourcePath, currentResourcePath);
        // No directory matched, so the render is aborted with the include path rather than passing
        // any path on to Velocity.
        throw new TemplateNotFoundException(includeResourcePath);
    }

    private Optional<String> getTemplatePathIfExists(String includeResourcePath, TemplatePackageInfo packageInfo)
    {
        // Joins the package prefix with the include path plus .vm; for include forms/login in core
        // that is core with forms/login.vm.
        String templateRelativePath = Joiners.joinPath(packageInfo.getPackagePrefix(),
                includeResourcePath + VELOCITY_FILE_EXTENSION);
        String templateFullPath = Joiners.joinPath(packageInfo.getBasePath(), templateRelativePath);
        File templateFile = new File(templateFullPath);

        _logger.trace("Searching for template at: {}", templateFullPath);

        // canRead is false for a missing file as well as an unreadable one, so both fall through
        // to the next directory.
        if (templateFile.canRead())
        {
            _logger.debug("Found resource at {}", templateFile.getAbsoluteFile());
            // Returns the relative path, not the full path with the base directory in front.
            return Optional.of(templateRelativePath);
        }

        return Optional.empty();
    }

    private List<TemplatePackageInfo> getSearchDirectories(Context context)
    {
        // The template area comes from the context, falling back to the custom template area
        String contextArea = NullUtils.valueOfType(String.class,
                NullUtils.valueElse(
                        context.get(BravetoVelocityTemplateEngine.TEMPLATE_AREA_CONTEXT),
                        () -> context.get("_customTemplateArea")),
                        null);

        // A value that is not a String is turned into null, so it takes this same default order.
        if (contextArea == null || contextArea.isEmpty())
        {
            return ImmutableList.of(_overridesPackage, _corePackage);
        }

        if (CORE_PACKAGE.equals(contextArea))
        {
            return ImmutableList.of(_corePackage);
        }

        if (OVERRIDES_PACKAGE.equals(contextArea))
        {
            // Same order as the no-area case, so naming overrides explicitly changes nothing.
            return ImmutableList.of(_overridesPackage, _corePackage);
        }

        // Built on each call because the area name comes from the current context; the prefix
        // becomes template-areas/ followed by the area name.
        TemplatePackageInfo templateArea = new TemplatePackageInfo(
                _templateAreaPackage.getBasePath(),
                _templateAreaPackage.getPackagePrefix() + "/" + contextArea);

        return ImmutableList.of(templateArea, _overridesPackage, _corePackage);
    }

    /**
     * Pairs the base directory with a package subpath, which for a named area holds two segments.
     */
    private static final class TemplatePackageInfo
    {
        private final String _basePath;
        private final String _packagePrefix;

        private TemplatePackageInfo(String basePath, String packagePrefix)
        {
            _basePath = basePath;
            _packagePrefix = packagePrefix;
        }

        public String getBasePath()
        {
            return _basePath;
        }

        public String getPackagePrefix()
        {
            return _packagePrefix;
        }
    }
}
