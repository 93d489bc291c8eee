package se.braveto.identityserver.util;

/**
 * Regular expression helpers for templates, which get this class as {@code $RegexUtil}.
 */
public final class RegexUtil
{
}
