/*
 * Pins down SsoAjaxResult's codes and callbacks. success with a string adds no data entry, while a
 * non-string value lands under DATA_TAG. error() counts as an error but error(403, ...) does not.
 * handlerData picks the data or the failure function by success.
 */
package com.elrotec.sso;

import com.elrotec.sso.domain.SsoAjaxResult;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SsoAjaxResultTest {

    @Test
    void codes() {
        assertTrue(SsoAjaxResult.success("ok").isSuccess());
        assertFalse(SsoAjaxResult.success("ok").containsKey(SsoAjaxResult.DATA_TAG));
        assertEquals(1, SsoAjaxResult.success(1).get(SsoAjaxResult.DATA_TAG));
        assertTrue(SsoAjaxResult.warn("careful").isWarn());
        assertTrue(SsoAjaxResult.error().isError());
        assertFalse(SsoAjaxResult.error(403, "no").isError());
    }

    @Test
    void handlerData() {
        assertEquals("data:1", SsoAjaxResult.success(1).handlerData(d -> "data:" + d, r -> "fail"));
        assertEquals("fail:no", SsoAjaxResult.error("no").handlerData(d -> "data", r -> "fail:" + ((SsoAjaxResult) r).get("msg")));
        // On failure, handlerDataSuccess gives null instead of calling the function.
        assertNull(SsoAjaxResult.error("no").handlerDataSuccess(d -> "data"));
    }
}
