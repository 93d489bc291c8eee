package se.braveto.identityserver.sdk.web;

import java.util.Map;

/**
 * The model a response is rendered from.
 */
public interface ResponseModel
{
    /**
     * The map is stored as given, not copied, so later changes to it show in the model; a null map
     * is stored as is.
     */
    static MapResponseModel mapResponseModel(Map<String, Object> viewData)
    {
        return new MapResponseModel(viewData);
    }

    /**
     * A response model given by a map of view data.
     */
    final class MapResponseModel implements ResponseModel
    {
        private final Map<String, Object> _viewData;

        private MapResponseModel(Map<String, Object> viewData)
        {
            _viewData = viewData;
        }

        /**
         * The map as given, not a copy.
         */
        public Map<String, Object> getViewData()
        {
            return _viewData;
        }
    }
}
