/*
 * Carries the outcome of an activation: one of three states, an optional username and a read-only
 * model map for the response. Instances come only from the static factories. Pending and done take
 * a username and optionally a model. Failed has neither, so getUsername returns null for it. Every
 * factory passes a non-null state constant, so exactly one of isDone, isPending and isFailed is
 * true.
 */
package se.braveto.identityserver.sdk.authentication;

import java.util.Collections;
import java.util.Map;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.web.ResponseModel;

public class ActivationResult
{
    private final ActivationState _state;

    @Nullable
    private final String _username;
    private final Map<String, Object> _model;

    public enum ActivationState
    {
        ACTIVATION_PENDING,
        ACTIVATION_DONE,
        ACTIVATION_FAILED
    }

    private ActivationResult(@Nullable String username, ActivationState state)
    {
        // An empty map stands in for a missing model, so getModel always has a map to wrap.
        this(username, state, Collections.emptyMap());
    }

    private ActivationResult(@Nullable String username, ActivationState state, Map<String, Object> model)
    {
        // The unmodifiable wrapper stops changes through this object. It is only a view, so later
        // changes the caller makes to the passed map still show through. A null model throws
        // NullPointerException here.
        _model = Collections.unmodifiableMap(model);
        _state = state;
        _username = username;
    }

    public ResponseModel getModel()
    {
        // A new ResponseModel is built from the stored map on every call rather than cached.
        return ResponseModel.mapResponseModel(_model);
    }

    public ActivationState getState()
    {
        return _state;
    }

    public boolean isDone()
    {
        return _state == ActivationState.ACTIVATION_DONE;
    }

    public boolean isPending()
    {
        return _state == ActivationState.ACTIVATION_PENDING;
    }

    public boolean isFailed()
    {
        return _state == ActivationState.ACTIVATION_FAILED;
    }

    @Nullable
    public String getUsername()
    {
        return _username;
    }

    public static ActivationResult activationPending(String username)
    {
        return new ActivationResult(username, ActivationState.ACTIVATION_PENDING);
    }

    public static ActivationResult activationPending(String username, Map<String, Object> model)
    {
        return new ActivationResult(username, ActivationState.ACTIVATION_PENDING, model);
    }

    public static ActivationResult activationDone(String username)
    {
        return new ActivationResult(username, ActivationState.ACTIVATION_DONE);
    }

    public static ActivationResult activationDone(String username, Map<String, Object> model)
    {
        return new ActivationResult(username, ActivationState.ACTIVATION_DONE, model);
    }

    public static ActivationResult activationFailed()
    {
        return new ActivationResult(null, ActivationState.ACTIVATION_FAILED);
    }
}
