package org.welmevex.core.lib.util;

import java.lang.reflect.Proxy;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.impl.EStructuralFeatureImpl;
import org.eclipse.emf.ecore.util.EcoreEList;
import org.welmevex.services.repository.server.common.DynamicEFactoryInvocationHandler;

/**
 * EFactory of the packages loaded from the repository, whose data types may name Java classes
 * that are not available here. A value of a data type without a class stays as its literal
 * string; a value of an interface type that EFactoryImpl cannot create is a proxy of that
 * interface holding the literal. EFactoryImpl converts both back to the literal unchanged
 * (toString). All other values convert as in EFactoryImpl.
 */
public class DynamicEFactoryImpl extends EFactoryImpl {

	@Override
	public Object createFromString(EDataType eDataType, String initialValue) {
		Class<?> instanceClass = eDataType.getInstanceClass();
		if (instanceClass == null && !(eDataType instanceof EEnum)) {
			return initialValue;
		}
		try {
			return super.createFromString(eDataType, initialValue);
		} catch (RuntimeException e) {
			if (instanceClass == null || !instanceClass.isInterface()) {
				throw e;
			}
			return Proxy.newProxyInstance(instanceClass.getClassLoader(), new Class<?>[] { instanceClass }, new DynamicEFactoryInvocationHandler(initialValue));
		}
	}

	/**
	 * EMF accepts for an attribute only instances of its data type's class, so the objects
	 * created here hold the literals of a data type without a class unchecked.
	 */
	@Override
	protected EObject basicCreate(EClass eClass) {
		if ("java.util.Map$Entry".equals(eClass.getInstanceClassName())) {
			return super.basicCreate(eClass);
		}
		return new DynamicEObjectImpl(eClass) {
			@Override
			protected EStructuralFeature.Internal.SettingDelegate eSettingDelegate(final EStructuralFeature eFeature) {
				EClassifier eType = eFeature.getEType();
				if (!(eFeature instanceof EAttribute) || eType.getInstanceClass() != null || eType instanceof EEnum) {
					return super.eSettingDelegate(eFeature);
				}
				if (eFeature.isMany()) {
					return new EStructuralFeatureImpl.InternalSettingDelegateMany(EStructuralFeatureImpl.InternalSettingDelegateMany.DATA_DYNAMIC, eFeature) {
						@Override
						protected EStructuralFeature.Setting createDynamicSetting(InternalEObject owner) {
							return new EcoreEList.Dynamic<Object>(owner, eFeature) {
								private static final long serialVersionUID = 1L;

								@Override
								protected boolean isInstance(Object object) {
									return true;
								}
							};
						}
					};
				}
				return new EStructuralFeatureImpl.InternalSettingDelegateSingleDataDynamic((EDataType) eType, eFeature.getDefaultValue(), null, eFeature) {
					@Override
					protected void validate(Object object) {
					}
				};
			}
		};
	}

}
