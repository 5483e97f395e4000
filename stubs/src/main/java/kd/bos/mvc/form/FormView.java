// Stand-in for the host platform's form view: builds the model from the form's definition, creates its plug-ins and fires their events in the host's order; records child forms, notifications and control states.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
	protected final FormShowParameter parameter;
	protected final FormMetadata form;
	protected final MainEntityType type;
	protected final FormDataModel model;
	protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
	private final Map<String, Control> controls = new HashMap<>();
	private final Map<String, List<AbstractFormPlugin>> clickListeners = new HashMap<>();
	private final List<FormShowParameter> shownForms = new ArrayList<>();
	private final List<String> notifications = new ArrayList<>();
	private final Map<String, Boolean> visible = new HashMap<>();
	private final Map<String, Boolean> enable = new HashMap<>();
	private final Map<String, String> pageCache = new HashMap<>();
	private final Map<String, Object> clientActions = new LinkedHashMap<>();
	private Object returnData;

	protected FormView(FormShowParameter parameter, List<Plugin> pluginDefs) {
		this.parameter = parameter;
		this.form = MetadataDao.getFormMetadata(parameter.getFormId());
		if (form == null) {
			throw new KDBizException("表单不存在: " + parameter.getFormId());
		}
		this.type = MetadataServiceHelper.getDataEntityType(form.getKey());
		this.model = new FormDataModel(type, this);
		for (Plugin p : pluginDefs) {
			try {
				AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(p.getClassName()).getDeclaredConstructor().newInstance();
				plugin.setView(this);
				plugins.add(plugin);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Opens a form: registerListener, then afterCreateNewData (or the object's data), beforeBindData and afterBindData. */
	public static FormView show(FormShowParameter parameter) {
		FormView view = new FormView(parameter, MetadataDao.getFormMetadata(parameter.getFormId()).getPlugins());
		view.open();
		return view;
	}

	/**
	 * Only registerListener, afterCreateNewData, beforeBindData and afterBindData reach plug-ins
	 * here; the platform also fires further events such as preOpenForm and initialize, and
	 * afterLoadData when an existing object is loaded.
	 */
	protected void open() {
		EventObject e = new EventObject(this);
		for (AbstractFormPlugin p : plugins) {
			p.registerListener(e);
		}
		Object pk = parameter instanceof BaseShowParameter ? ((BaseShowParameter) parameter).getPkId() : null;
		if (pk != null) {
			model.setDataEntity(BusinessDataServiceHelper.loadSingle(pk, type.getName()));
		} else {
			for (AbstractFormPlugin p : plugins) {
				p.afterCreateNewData(e);
			}
		}
		for (AbstractFormPlugin p : plugins) {
			p.beforeBindData(e);
		}
		for (AbstractFormPlugin p : plugins) {
			p.afterBindData(e);
		}
	}

	public List<AbstractFormPlugin> getPlugins() {
		return plugins;
	}

	@Override
	public IDataModel getModel() {
		return model;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Control> T getControl(String key) {
		return (T) controls.computeIfAbsent(key, this::createControl);
	}

	private Control createControl(String key) {
		Control control = new Control();
		EntityMetadata meta = MetadataDao.getEntityMetadata(type.getName());
		for (EntityItem<?> item : meta == null ? new ArrayList<EntityItem<?>>() : meta.getItems()) {
			if (key.equalsIgnoreCase(item.getKey())) {
				control = item instanceof ComboField ? new ComboEdit()
						: item instanceof BasedataField ? new BasedataEdit() : item instanceof EntryEntity ? new EntryGrid() : control;
			}
		}
		control.setKey(key);
		control.setView(this);
		return control;
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return parameter;
	}

	/**
	 * The child form is only recorded; the platform sends it to the client to be opened.
	 */
	@Override
	public void showForm(FormShowParameter child) {
		shownForms.add(child);
	}

	/** The forms this view opened, oldest first. */
	public List<FormShowParameter> getShownForms() {
		return shownForms;
	}

	/**
	 * Messages are only collected in notifications; the platform shows them to the user as
	 * notifications in the client.
	 */
	@Override
	public void showTipNotification(String message) {
		notifications.add(message);
	}

	@Override
	public void showSuccessNotification(String message) {
		notifications.add(message);
	}

	public List<String> getNotifications() {
		return notifications;
	}

	/**
	 * Visibility and enabled state are only kept in maps for later reading; the platform sends
	 * them to the client.
	 */
	@Override
	public void setVisible(Boolean value, String... keys) {
		for (String key : keys) {
			visible.put(key, value);
		}
	}

	public boolean isVisible(String key) {
		return visible.getOrDefault(key, true);
	}

	@Override
	public void setEnable(Boolean value, String... keys) {
		for (String key : keys) {
			enable.put(key, value);
		}
	}

	@Override
	public void setEnable(Boolean value, int row, String... keys) {
		for (String key : keys) {
			enable.put(key + "#" + row, value);
		}
	}

	public boolean isEnable(String key) {
		return enable.getOrDefault(key, true);
	}

	/**
	 * Only IClientViewProxy is served, as a new proxy over clientActions on each call; any other
	 * type gives null here, unlike the platform view, which also serves other service types.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getService(Class<T> serviceType) {
		if (serviceType == IClientViewProxy.class) {
			return (T) new IClientViewProxy() {
				@Override
				public void addAction(String action, Object param) {
					clientActions.put(action, param);
				}

				@Override
				public void removeAction(String action) {
					clientActions.remove(action);
				}

				@Override
				public Map<String, Object> getActions() {
					return clientActions;
				}
			};
		}
		return null;
	}

	public Map<String, Object> getClientActions() {
		return clientActions;
	}

	@Override
	public IPageCache getPageCache() {
		return new IPageCache() {
			@Override
			public String get(String key) {
				return pageCache.get(key);
			}

			@Override
			public void put(String key, String value) {
				pageCache.put(key, value);
			}
		};
	}

	public void addClickListener(AbstractFormPlugin plugin, String... keys) {
		for (String key : keys) {
			clickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(plugin);
		}
	}

	/** A user clicks a control. */
	public void click(String key) {
		EventObject e = new EventObject(getControl(key));
		for (AbstractFormPlugin p : clickListeners.getOrDefault(key, new ArrayList<>())) {
			p.click(e);
		}
	}

	/** A user clicks a toolbar item. */
	public void itemClick(String itemKey) {
		ItemClickEvent e = new ItemClickEvent(this, itemKey);
		for (AbstractFormPlugin p : plugins) {
			p.itemClick(e);
		}
	}

	public void firePropertyChanged(PropertyChangedArgs e) {
		for (AbstractFormPlugin p : plugins) {
			p.propertyChanged(e);
		}
	}

	/** A user opens the basedata picker of a field: the picker's list parameter after the before-F7 listeners ran. */
	public ListShowParameter showF7(String key) {
		IDataEntityProperty prop = type.findProperty(key);
		ListShowParameter list = new ListShowParameter();
		list.setFormId(((BasedataProp) prop).getBaseEntityId());
		list.setBillFormId(((BasedataProp) prop).getBaseEntityId());
		BeforeF7SelectEvent e = new BeforeF7SelectEvent(getControl(key), prop, list);
		for (BeforeF7SelectListener l : ((BasedataEdit) getControl(key)).getBeforeF7SelectListeners()) {
			l.beforeF7Select(e);
		}
		return list;
	}

	/** A child form this view opened is closed with return data. */
	public void closeChildForm(FormShowParameter child, Object data) {
		CloseCallBack callBack = child.getCloseCallBack();
		if (callBack != null) {
			((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), data));
		}
	}

	/**
	 * The data is only stored; the platform hands it to the parent form when this form closes.
	 */
	public void returnDataToParent(Object data) {
		returnData = data;
	}

	public Object getReturnData() {
		return returnData;
	}

	/** The rows an entity operation runs on: the form's data object. */
	protected DynamicObject[] operationRows() {
		return new DynamicObject[] { model.getDataEntity() };
	}

	/** A user runs an operation; a failure's message is shown, then plug-ins get afterDoOperation. */
	public OperationResult invokeOperation(String opKey) {
		Map<String, Object> opMeta = type.getOperation(opKey);
		if (opMeta == null) {
			throw new KDBizException("操作不存在: " + opKey);
		}
		FormOperate operate;
		try {
			operate = opMeta.get("class") == null ? new FormOperate()
					: (FormOperate) Class.forName((String) opMeta.get("class")).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		operate.initialize(opMeta);
		operate.setView(this, type.getName());
		OperationResult result = opMeta.get("class") == null && OperationTypeCache.isEntityOperation((String) opMeta.get("type"))
				? OperationServiceHelper.executeOperate(opKey, type.getName(), operationRows())
				: operate.invoke();
		if (!result.isSuccess() && result.getMessage() != null) {
			notifications.add(result.getMessage());
		}
		AfterDoOperationEventArgs e = new AfterDoOperationEventArgs(operate, opKey, result);
		for (AbstractFormPlugin p : plugins) {
			p.afterDoOperation(e);
		}
		return result;
	}
}
