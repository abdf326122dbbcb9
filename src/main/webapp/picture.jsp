<%@ page contentType="text/plain;charset=UTF-8" %><%@ taglib prefix="dffs" uri="/dffs" %><dffs:hasDffs path="${param.uid}" />
