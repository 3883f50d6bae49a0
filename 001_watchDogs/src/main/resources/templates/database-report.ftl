<#ftl output_format="XML">
<#--
  源数据库画像报告：MigrationAssessmentServiceImpl 以 report（DatabaseReport）为模型渲染本模板，
  HTML 预览直接返回，PDF 导出再转成 PDF（须为合式 XHTML）。
-->
<#assign r = report>
<!DOCTYPE html>
<html xmlns="http://www.w3.org/1999/xhtml">
<head>
<meta charset="UTF-8"/>
<title>源数据库画像报告 - ${r.taskName!}</title>
<style>
body { font-family: "Alibaba PuHuiTi 3.0", sans-serif; font-size: 12px; }
table { border-collapse: collapse; width: 100%; margin-bottom: 12px; }
th, td { border: 1px solid #999; padding: 3px 5px; text-align: left; word-wrap: break-word; }
th { background: #eee; }
</style>
</head>
<body>
<h1>源数据库画像报告</h1>
<table>
<tr><th>任务名称</th><td>${r.taskName!}</td></tr>
<tr><th>源数据库类型</th><td>${r.sourceDbType!}</td></tr>
<tr><th>目标数据库类型</th><td>${r.targetDbType!}</td></tr>
<tr><th>迁移难度</th><td>${r.migrationDifficultyLevel!}</td></tr>
<tr><th>导出时间</th><td>${r.exportTime!}</td></tr>
</table>

<#if r.description??>
<#assign d = r.description>
<h2>1. 报告说明</h2>
<p>${d.purpose!}</p>
<p>分析时间：${d.analysisTime!}</p>
<#if d.terms?has_content>
<table>
<tr><th>术语</th><th>定义</th></tr>
<#list d.terms as t>
<tr><td>${t.term!}</td><td>${t.definition!}</td></tr>
</#list>
</table>
</#if>
</#if>

<#if r.overview??>
<#assign o = r.overview>
<h2>2. 数据库概览</h2>
<#if o.initParams?has_content>
<h3>初始化参数</h3>
<table>
<tr><th>参数</th><th>值</th></tr>
<#list o.initParams as p>
<tr><td>${p.name!}</td><td>${p.value!}</td></tr>
</#list>
</table>
</#if>
<#if o.databaseStats??>
<#assign ds = o.databaseStats>
<h3>数据库统计</h3>
<table>
<tr><th>数据库</th><th>对象数</th><th>占用空间</th><th>字符集</th><th>排序规则</th></tr>
<#list ds.databases![] as db>
<tr><td>${db.name!}</td><td>${db.objectCount!}</td><td>${db.spaceUsed!}</td><td>${db.charset!}</td><td>${db.collation!}</td></tr>
</#list>
<#if ds.total??>
<tr><td>${ds.total.name!"合计"}</td><td>${ds.total.objectCount!}</td><td>${ds.total.spaceUsed!}</td><td>${ds.total.charset!}</td><td>${ds.total.collation!}</td></tr>
</#if>
</table>
<#if ds.userRoleStats??>
<p>用户数：${ds.userRoleStats.userCount!0}，角色数：${ds.userRoleStats.roleCount!0}</p>
</#if>
</#if>
<#if o.tableStats??>
<#assign ts = o.tableStats>
<h3>表统计</h3>
<table>
<tr><th>表数量</th><th>总行数</th><th>总大小</th><th>大数据量表</th><th>大字段表</th><th>分区表</th></tr>
<tr><td>${ts.tableCount!}</td><td>${ts.totalRows!}</td><td>${ts.totalSize!}</td>
<td>${(ts.specialTables.bigDataTableCount)!}</td><td>${(ts.specialTables.bigColumnTableCount)!}</td><td>${(ts.specialTables.partitionTableCount)!}</td></tr>
</table>
</#if>
<#if o.compatibility??>
<#assign c = o.compatibility>
<h3>兼容性分析</h3>
<p>对象总数：${c.totalObjects!0}，兼容：${c.compatibleObjects!0}，不兼容：${c.incompatibleObjects!0}，兼容率：${c.compatibilityRate!}</p>
<#if c.details?has_content>
<table>
<tr><th>对象类型</th><th>数量</th><th>兼容</th><th>不兼容</th></tr>
<#list c.details as cd>
<tr><td>${cd.objectType!}</td><td>${cd.objectCount}</td><td>${cd.compatibleCount}</td><td>${cd.incompatibleCount}</td></tr>
</#list>
</table>
</#if>
</#if>
</#if>

<#if r.profiles?has_content>
<h2>3. 数据库画像</h2>
<#list r.profiles as pf>
<h3>${pf.databaseName!}</h3>
<#if pf.objectStats?has_content>
<h4>对象统计</h4>
<table>
<tr><th>对象类型</th><th>数量</th></tr>
<#list pf.objectStats as s><tr><td>${s.objectType!}</td><td>${s.count!0}</td></tr></#list>
</table>
</#if>
<#if pf.largeFieldTables?has_content>
<h4>大字段表</h4>
<table>
<tr><th>序号</th><th>表名</th><th>大字段数</th><th>行数</th><th>占用空间</th></tr>
<#list pf.largeFieldTables as t><tr><td>${t.index!}</td><td>${t.tableName!}</td><td>${t.largeFieldCount!}</td><td>${t.rowCount!}</td><td>${t.spaceUsed!}</td></tr></#list>
</table>
</#if>
<#if pf.bigFieldTables?has_content>
<h4>大字段表明细</h4>
<table>
<tr><th>数据库</th><th>表名</th><th>行数</th><th>占用空间</th><th>大字段类型</th></tr>
<#list pf.bigFieldTables as t><tr><td>${t.databaseName!}</td><td>${t.tableName!}</td><td>${t.rowCount!}</td><td>${t.spaceUsed!}</td><td>${(t.bigFieldTypes![])?join(", ")}</td></tr></#list>
</table>
</#if>
<#if pf.bigDataTableStats?has_content>
<h4>大数据量表</h4>
<table>
<tr><th>表名</th><th>行数</th><th>占用空间</th></tr>
<#list pf.bigDataTableStats as t><tr><td>${t.tableName!}</td><td>${t.rowCount}</td><td>${t.spaceUsed!}</td></tr></#list>
</table>
</#if>
<#if pf.partitionTables?has_content>
<h4>分区表</h4>
<table>
<tr><th>序号</th><th>表名</th><th>行数</th><th>占用空间</th><th>分区类型</th><th>子分区</th><th>分区数</th></tr>
<#list pf.partitionTables as t><tr><td>${t.index!}</td><td>${t.tableName!}</td><td>${t.rowCount!}</td><td>${t.spaceUsed!}</td><td>${t.partitionType!}</td><td>${(t.hasSubPartition!false)?string("是", "否")}</td><td>${t.partitionCount!}</td></tr></#list>
</table>
</#if>
<#if pf.incompatibleObjects?has_content>
<h4>不兼容对象</h4>
<table>
<tr><th>序号</th><th>对象类型</th><th>对象名</th><th>不兼容说明</th></tr>
<#list pf.incompatibleObjects as t><tr><td>${t.index!}</td><td>${t.objectType!}</td><td>${t.objectName!}</td><td>${t.incompatibilityDetails!}</td></tr></#list>
</table>
</#if>
<#if pf.inValidObjects?has_content>
<h4>无效对象</h4>
<table>
<tr><th>对象类型</th><th>数量</th></tr>
<#list pf.inValidObjects as s><tr><td>${s.objectType!}</td><td>${s.count!0}</td></tr></#list>
</table>
</#if>
<#if pf.tableSpaceStats?has_content>
<h4>表空间</h4>
<table>
<tr><th>表空间</th><th>占用大小</th><th>数据文件</th></tr>
<#list pf.tableSpaceStats as t><tr><td>${t.tableSpaceName!}</td><td>${t.occupiedSize!}</td><td>${t.dataFile!}</td></tr></#list>
</table>
</#if>
</#list>
</#if>

<#if r.summary??>
<#assign sm = r.summary>
<h2>4. 总结</h2>
<table>
<tr><th>对象规模</th><td>${sm.objectScale!}</td></tr>
<tr><th>空间占用</th><td>${sm.spaceUsed!}</td></tr>
<tr><th>兼容率</th><td>${sm.compatibilityRate!}</td></tr>
<tr><th>改写工作量</th><td>${sm.rewriteWorkload!}</td></tr>
<tr><th>预计耗时</th><td>${sm.estimatedTime!}</td></tr>
</table>
</#if>
</body>
</html>
