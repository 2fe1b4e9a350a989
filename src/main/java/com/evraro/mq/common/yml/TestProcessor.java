/*
 * Extends Spring's generic test context loader with both required hooks, the bean definition
 * reader and the resource suffix, returning null.
 */
package com.evraro.mq.common.yml;

import org.springframework.beans.factory.support.BeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.test.context.support.AbstractGenericContextLoader;

public class TestProcessor extends AbstractGenericContextLoader
{
    @Override
    protected BeanDefinitionReader createBeanDefinitionReader(GenericApplicationContext context)
    {
        return null;
    }

    @Override
    protected String getResourceSuffix()
    {
        return null;
    }
}
