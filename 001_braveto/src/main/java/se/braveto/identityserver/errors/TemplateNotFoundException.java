/*
 * NotFoundException with the default 404 code and description that also holds a template string,
 * returned by getTemplate.
 */
package se.braveto.identityserver.errors;

public class TemplateNotFoundException extends NotFoundException
{
    private final String _template;

    public TemplateNotFoundException(String template)
    {
        _template = template;
    }

    public String getTemplate()
    {
        return _template;
    }
}
