/*
 * Tracks the services currently registered with the server in an in-memory status model. The
 * constructor places a fresh StatusModel in a resource at a fixed status URI, stamps the startup
 * time and copies the plain and secure repository locations when they can be resolved. addService
 * and removeService then edit its service list, using the service interface name as the identity.
 */
package org.welmevex.services.repository.server.common;

import java.util.Date;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.welmevex.core.lib.util.LocationsUtilFactory;
import org.welmevex.dosgi.repository.descriptor.MapEntry;
import org.welmevex.dosgi.repository.descriptor.ServiceProperties;

import status.Service;
import status.StatusFactory;
import status.StatusModel;

public class ServicesManager {

	private final StatusModel statusModel;

	public  ServicesManager() {
		this.statusModel = StatusFactory.eINSTANCE.createStatusModel();
		new ResourceSetImpl();

		Resource statusResource= new ResourceImpl();

		URI statusURI = URI.createURI("http://www.welmevex.org/system/model/current.status");
		statusResource.setURI(statusURI);

		statusResource.getContents().add(statusModel);

		long currentTime = new Date().getTime();
		statusModel.setStartup(currentTime);

		// A failure to resolve a location is ignored, leaving that field unset rather than
		// stopping construction.
		try {
			String repoLocation = LocationsUtilFactory.getInstance().getLocationsUtil().getRepositoryLocation();
			if (repoLocation != null) {
				statusModel.setLocation(repoLocation);
			}
		} catch (Exception e) {
			//Ignore
		}

		try {
			String secureRepoLocation = LocationsUtilFactory.getInstance().getLocationsUtil().getSecureRepositoryLocation();
			if (secureRepoLocation != null) {
				statusModel.setSecureLocation(secureRepoLocation);
			}
		} catch (Exception e) {
			//Ignore
		}

	}


	public boolean addService(ServiceProperties properties) {

		// A second registration of an interface already present is reported as success without
		// changing the stored entry.
		if (getService(properties.getServiceInterface()) != null) {
			//Don't add twice

			return true;
		}


		Service service = StatusFactory.eINSTANCE.createService();
		Object addressOption = null;
		// The address is the value of the first effectiveServiceAddress entry, or null if there is
		// none; a non-String value fails the cast below.
		for (MapEntry entry : properties.getEntries()) {
			if ("effectiveServiceAddress".equals(entry.getKey())) {
				addressOption = entry.getValue();
				break;
			}
		}
		service.setLocation((String) addressOption);
		service.setInterface(properties.getServiceInterface());
		service.setName(properties.getServiceName());

		long currentTime = new Date().getTime();
		service.setStartup(currentTime);

		statusModel.getServices().add(service);



		return true;
	}

	public boolean removeService(ServiceProperties properties) {
		Service service = getService(properties.getServiceInterface());

		// Returns false when no service with that interface is registered.
		if (service == null) {
			return false;
		}

		getStatusModel().getServices().remove(service);

		return true;
	}

	private Service getService(String serviceInterface) {
		List<Service> services = getStatusModel().getServices();
		for (Service service : services) {
			if (serviceInterface.equals(service.getInterface())) {
				return service;
			}

		}


		return null;
	}

	public StatusModel getStatusModel() {
		return statusModel;
	}

}
