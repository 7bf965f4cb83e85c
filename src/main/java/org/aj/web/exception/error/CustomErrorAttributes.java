/*
 * Rewrites the error attributes from Spring Boot's default error handling so error responses carry
 * the fields of ResponseResult.error instead of the stock error and message entries.
 * getErrorAttributes forces the message to be included and lets a non-empty message replace the
 * error reason. It swaps in a configurable tip for 404 and then converts the ResponseResult to
 * JSON and back into a map. That map is merged into the attributes.
 */
package org.aj.web.exception.error;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.aj.base.web.response.ResponseResult;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.web.servlet.error.DefaultErrorAttributes;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.web.context.request.WebRequest;

/**
 * @ClassName CustomErrorAttributes
 * @Description 自定义错误提示语
 */
@Order(Ordered.HIGHEST_PRECEDENCE + 1)
public class CustomErrorAttributes extends DefaultErrorAttributes {
    private static final Log log = LogFactory.getLog(CustomErrorAttributes.class);

    // 增加未找到的提示语
    @Value("${custom.tips.not-found:Not Found}")
    private String notFoundTip;

    @Override
    public Map<String, Object> getErrorAttributes(WebRequest webRequest, ErrorAttributeOptions options) {
        // Without MESSAGE, the superclass leaves out the message entry, so a detailed message
        // could never replace the reason phrase.
        if(! options.isIncluded(ErrorAttributeOptions.Include.MESSAGE)){
            options = options.including(ErrorAttributeOptions.Include.MESSAGE);
        }
        Map<String, Object> errorAttributes = super.getErrorAttributes(webRequest, options);
        Object status = errorAttributes.get("status");
        Object error = errorAttributes.get("error");
        Object detailMsg = errorAttributes.get("message");

        // Example: status 500 with message "db down" makes the text "db down"; an empty message
        // keeps the reason phrase such as "Internal Server Error".
        if (ObjectUtils.isNotEmpty(detailMsg)) {
            error = detailMsg;
        }

        // Both are removed so the text appears only in the fields written by ResponseResult.
        errorAttributes.remove("error");
        errorAttributes.remove("message");

        // The cast assumes the superclass stored status as an Integer.
        int statusCode = (int) status;
        // 这里自定义了404的消息提示语
        if (HttpStatus.NOT_FOUND.value() == statusCode) {
            error = notFoundTip;
        }

        try {
            // The JSON round trip turns ResponseResult's properties into map keys; status is then
            // put back as the numeric code so it overrides any status field from ResponseResult.
            ObjectMapper objectMapper = Jackson2ObjectMapperBuilder.json().build();
            String jsonStr = objectMapper.writeValueAsString(ResponseResult.error(error.toString(), statusCode));
            Map<String, Object> map = objectMapper.readValue(jsonStr, Map.class);

            map.put("status", statusCode);
            errorAttributes.putAll(map);
            return errorAttributes;
        } catch (JsonProcessingException e) {
            // On failure the attributes are returned without the error and message entries removed
            // above.
            log.error("自定义错误提示语失败，处理失败:" , e);
            return errorAttributes;
        }
    }
}
