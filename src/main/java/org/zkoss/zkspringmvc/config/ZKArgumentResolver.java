package org.zkoss.zkspringmvc.config;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.select.Selectors;
import org.zkoss.zkspringmvc.annotation.ZKSelector;
import org.zkoss.zkspringmvc.annotation.ZKVariable;

/**
 * Resolves a {@link ZKVariable} parameter to the property of the trigger's view model, and a
 * {@link ZKSelector} parameter to the components that the selector finds on the posted page: the
 * first one, or all of them for a collection. An empty value stands for the parameter's name.
 */
public class ZKArgumentResolver implements HandlerMethodArgumentResolver {
	@Override
	public boolean supportsParameter(MethodParameter parameter) {
		return parameter.hasParameterAnnotation(ZKVariable.class) || parameter.hasParameterAnnotation(ZKSelector.class);
	}

	@Override
	public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
	                              NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {
		ZKVariable variable = parameter.getParameterAnnotation(ZKVariable.class);
		if (variable != null) {
			String name = variable.value().isEmpty() ? parameter.getParameterName() : variable.value();
			return new BeanWrapperImpl(ZkauHandler.getBinder().getViewModel()).getPropertyValue(name);
		}
		String selector = parameter.getParameterAnnotation(ZKSelector.class).value();
		List<Component> components = Selectors.find(ZkauHandler.getPage(),
				selector.isEmpty() ? "#" + parameter.getParameterName() : selector);
		if (Collection.class.isAssignableFrom(parameter.getParameterType()))
			return components;
		return components.isEmpty() ? null : components.get(0);
	}
}
