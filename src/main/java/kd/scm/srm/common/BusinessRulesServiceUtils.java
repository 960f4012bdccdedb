/*
 * Connects forms to the remote IBusinessRulesService of the scm/pbd app through
 * DispatchServiceHelper. load sends the model's entity and returns the raw result. input is called
 * after a field change. When the service reports success, it copies the returned header values and
 * entry rows into the model inside beginInit/endInit, then refreshes each changed control.
 * loadBusinessInfos asks for company details and maps them onto a CompanyInfo. input and
 * loadBusinessInfos expect a Map with success and data keys, and both only log exceptions instead
 * of rethrowing them.
 */
package kd.scm.srm.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.scm.common.cloudkingdee.CompanyInfo;

import org.apache.commons.lang.StringUtils;

public class BusinessRulesServiceUtils {


    /**
     * One logger shared by all static methods.
     */
    private static Log log = LogFactory.getLog(BusinessRulesServiceUtils.class);


    /**
     * entityKey is the entity type name (the form key), not a record id. The service result is logged
     * and returned unchanged.
     */
    public static Object load(IDataModel model,Long orgId,String operateKey) throws IOException {


        // The whole data entity goes to the service, not only the changed fields.
        DynamicObject dataEntity = model.getDataEntity();
        String entityKey = model.getDataEntityType().getName();


        Object result = DispatchServiceHelper.invokeBizService("scm",
                "pbd", "IBusinessRulesService", "load", new Object[]{orgId,entityKey,operateKey, dataEntity});
        log.info("调用展示类接口返回result:{}", JSONUtils.toString(result));
        return result;
    }

    /**
     * Skips the remote call when the name is empty, when org is unset, or when name was the
     * changed field and its text in the current language equals the old text.
     */
    public static void input(IFormView view ,IDataModel model,String propertyName,Object oldValue) {
        boolean inInit = false;
        try {
            // The request language picks which locale item of the old name value is compared.
            String localeId = RequestContext.get().getLang().name();
            DynamicObject dataEntity = model.getDataEntity();
            ILocaleString newNameValue = dataEntity.getLocaleString("name");
            String newStr="";
            // A null name leaves newStr as an empty string, and the call still goes ahead.
            if (Objects.nonNull(newNameValue)){
                newStr = newNameValue.getLocaleValue();
                if (StringUtils.isEmpty(newStr)) {
                    return;
                }
            }
            DynamicObject org = dataEntity.getDynamicObject("org");
            if(org==null){
                return;
            }
            if (propertyName.equals("name")&&Objects.nonNull(oldValue)){
                // The old value of name is assumed to be a locale collection; any other type
                // throws and ends in the catch below.
                LocaleDynamicObjectCollection oldValueLocal = (LocaleDynamicObjectCollection)oldValue;
                DynamicObject oldLocaleItem = oldValueLocal.getOrCreateItemByLocaleId(localeId);
                if (oldLocaleItem!=null){
                    String oldStr = oldLocaleItem.getString("name");
                    if (newStr.equals(oldStr)) {
                        return;
                    }

                }
            }
            // The org primary key is cast to Long; another key type throws and is caught below.
            Long orgId=(Long)(org.getPkValue());
            String entityKey = model.getDataEntityType().getName();
            Object result = DispatchServiceHelper.invokeBizService("scm",
                    "pbd", "IBusinessRulesService", "input", new Object[]{orgId,entityKey, "input", dataEntity});
            log.info("调用填充类接口返回");
            // A null or non-map result throws here and is caught. The model is not yet in init
            // mode at this point.
            Map<String,Object> map = (Map<String,Object>)result;
            Object success = map.get("success");
            log.info("调用填充类接口返回,success={}",success);
            // Only a Boolean true counts as success; a string "true" returns without changes.
            if (success==null||!success.equals(true)) {
                return;
            }
            Object dataObj = map.get("data");
            if (!(dataObj instanceof DynamicObject)){
                return;
            }
            DynamicObject data = (DynamicObject)dataObj;
            // Init mode stops the setValue calls below from raising change handling, which would
            // otherwise call input again.
            model.beginInit();
            inInit = true;
            List<String> propNames = new ArrayList<>(8);
            DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
            for (IDataEntityProperty iDataEntityProperty : properties) {
                String propName = iDataEntityProperty.getName();
                // The field the user just changed is never overwritten by the service's value.
                if (propName.equals(propertyName)){
                    continue;
                }
                Object value = data.get(propName);
                // Null values from the service leave the current field value as it is.
                if (value!=null) {
                    model.setValue(propName, value);
                    propNames.add(propName);
                }
            }
            // getAllEntities also lists the entry entities; only those present in the returned
            // object are copied.
            Map<String, EntityType> allEntities = model.getDataEntityType().getAllEntities();
            for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
                String key = entry.getKey();
                if (!data.containsProperty(key)){
                    continue;
                }
                DynamicObjectCollection dyc = data.getDynamicObjectCollection(key);
                // An empty or missing returned collection leaves the existing rows of that entry
                // untouched.
                if (CollectionUtils.isNotEmpty(dyc)){
                    // No field names are declared up front; each property is set per row index as
                    // it is read.
                    TableValueSetter vs = new TableValueSetter(new String[0]);
                    int rowindex=0;
                    for (DynamicObject dy : dyc) {

                        DataEntityPropertyCollection entryproperties = dy.getDataEntityType().getProperties();
                        for (IDataEntityProperty iDataEntityProperty : entryproperties) {
                            String propName= iDataEntityProperty.getName();
                            vs.set(propName,dy.get(propName),rowindex);
                        }
                        rowindex++;
                    }
                    AbstractFormDataModel modelvs = (AbstractFormDataModel)model;

                    // Existing rows are deleted first, so the returned rows replace the entry
                    // instead of being appended. The cast throws for a model that is not an
                    // AbstractFormDataModel.
                    modelvs.deleteEntryData(key);
                    modelvs.batchCreateNewEntryRow(key,vs);
                    propNames.add(key);
                }
            }
            // Ends init mode before refreshing, and clears the flag so the catch block does not
            // end it a second time.
            model.endInit();
            inInit = false;
            // Only the header fields and entries that were actually written are refreshed in the
            // view.
            for (String key : propNames) {
                view.updateView(key);
            }
            return;
        }catch (Exception e){
            log.error("调用填充类接口返回异常");
            log.error(e);
            // A failure while filling ends the init mode it began, so later changes raise change handling again.
            if (inInit) {
                model.endInit();
            }
        }


    }

    /**
     * Returns null when org is unset, when name is empty, when the call fails or returns no data,
     * or when any exception is thrown. Fields missing from the data are left unset.
     */
    public static CompanyInfo loadBusinessInfos(DynamicObject dataEntity) {
        try {
            DynamicObject org = dataEntity.getDynamicObject("org");
            if (org == null) {
                return null;
            }
            ILocaleString newNameValue = dataEntity.getLocaleString("name");
            if (Objects.nonNull(newNameValue)) {
                String newStr = newNameValue.getLocaleValue();
                if (StringUtils.isEmpty(newStr)) {
                    return null;
                }
            }
            Long orgId = (Long) (org.getPkValue());
            // Both registration form keys are sent in one call, and the operation key is fixed to
            // input.
            List<String> entityKeys = new ArrayList<>(Arrays.asList("srm_supplierreg", "adm_supplierreg"));

            Object result = DispatchServiceHelper.invokeBizService("scm",
                    "pbd", "IBusinessRulesService", "loadBusinessInfos", new Object[]{orgId, entityKeys, "input", dataEntity});
            log.info("调用获取展示类数据接口返回");
            Map<String, Object> map = (Map<String, Object>) result;
            Object success = map.get("success");
            log.info("调用填充类接口返回,success={}", success);
            if (success == null || !success.equals(true)) {
                return null;
            }
            Object dataObj = map.get("data");
            if (dataObj == null) {
                return null;
            }
            // The data is expected as a map of plain values, not as a DynamicObject as in input.
            Map<String, Object> data = (Map<String, Object>) dataObj;

            CompanyInfo companyInfo = new CompanyInfo();
            Object societycreditcode = data.get("societycreditcode");
            Object artificialperson = data.get("artificialperson");
            Object regaddress = data.get("regaddress");
            Object regdate = data.get("regdate");
            // Each value is cast to String or Date. A value of another type throws, and the method
            // then returns null.
            if (!Objects.isNull(societycreditcode)) {
                companyInfo.setSocialCreditCode((String) societycreditcode);
            }
            if (!Objects.isNull(artificialperson)) {
                companyInfo.setLegalPerson((String) artificialperson);
            }
            if (!Objects.isNull(regaddress)) {
                companyInfo.setAddress((String) regaddress);
            }
            if (!Objects.isNull(regdate)) {
                companyInfo.setEstablisDate((Date) regdate);
            }

            return companyInfo;
        } catch (Exception e) {
            log.error("调用获取展示类数据接口返回异常");
            log.error(e);

        }
        return null;

    }
}
