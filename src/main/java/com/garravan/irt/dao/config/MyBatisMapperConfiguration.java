/*
 * Builds the two SqlSessionTemplates and, during configuration import, registers a plain and a
 * batch MapperFactoryBean for each @Mapper interface on the classpath. MapperBeansRegistrar runs
 * while bean definitions are collected, before any bean exists, so it links each factory bean to
 * its template only by bean name. The templates are created later from the shared
 * SqlSessionFactory. The names sqlSessionTemplate and batchSqlSessionTemplate are therefore the
 * contract between the @Bean methods and the registrar.
 */
package com.garravan.irt.dao.config;

import java.util.Set;
import java.util.TreeSet;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.boot.autoconfigure.ConfigurationCustomizer;
import org.mybatis.spring.mapper.MapperFactoryBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * MyBatis wiring for the mapper interfaces of package com.garravan.irt.dao (annotated with
 * {@link Mapper}, subpackages excluded). Every mapper gets two beans:
 * <ul>
 *   <li>the plain mapper (bean name = decapitalized simple name, primary, so unqualified injection
 *   gets it), on the auto-configured SqlSessionTemplate (SIMPLE executor);</li>
 *   <li>the batch mapper, bean "batch" + simple name (e.g. "batchAgentMapper"), on
 *   {@code batchSqlSessionTemplate} (BATCH executor).</li>
 * </ul>
 * Because MapperFactoryBean definitions exist, MyBatis' own mapper scan backs off. Column names
 * map to properties with map-underscore-to-camel-case; mapper XML is read from
 * {@code mybatis.mapper-locations}.
 */
@Configuration
@Import(MyBatisMapperConfiguration.MapperBeansRegistrar.class)
public class MyBatisMapperConfiguration {

    /**
     * Serves as both the scan root and the exact-package test in findMapperInterfaceNames. A
     * mapper moved to a subpackage loses both its beans.
     */
    static final String MAPPER_PACKAGE = "com.garravan.irt.dao";
    static final String BATCH_SQL_SESSION_TEMPLATE = "batchSqlSessionTemplate";

    /**
     * The plain template (declared here because the batch template below would otherwise make the
     * auto-configured one back off).
     */
    @Bean
    @Primary
    public SqlSessionTemplate sqlSessionTemplate(SqlSessionFactory sqlSessionFactory) {
        // The bean name comes from the method name, and the registrar refers to it by that literal
        // string.
        return new SqlSessionTemplate(sqlSessionFactory, ExecutorType.SIMPLE);
    }

    @Bean(name = BATCH_SQL_SESSION_TEMPLATE)
    public SqlSessionTemplate batchSqlSessionTemplate(SqlSessionFactory sqlSessionFactory) {
        // The BATCH executor queues inserts, updates and deletes until a flush or commit, so their
        // returned counts are not affected-row counts.
        return new SqlSessionTemplate(sqlSessionFactory, ExecutorType.BATCH);
    }

    @Bean
    public ConfigurationCustomizer mapUnderscoreToCamelCaseCustomizer() {
        // Applied to the MyBatis Configuration that auto-configuration builds, so for example
        // column created_at fills property createdAt.
        return configuration -> configuration.setMapUnderscoreToCamelCase(true);
    }

    /**
     * Registers the plain and the batch MapperFactoryBean of every mapper interface.
     */
    static class MapperBeansRegistrar implements ImportBeanDefinitionRegistrar {

        @Override
        public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
            // The names come sorted in a TreeSet, so beans are registered in the same alphabetical
            // order on every start.
            for (String mapperClassName : findMapperInterfaceNames()) {
                // Loaded with the registrar's class loader; a name that cannot be loaded makes
                // resolveClassName throw and startup fail.
                Class<?> mapperInterface = ClassUtils.resolveClassName(mapperClassName, getClass().getClassLoader());
                String simpleName = mapperInterface.getSimpleName();

                RootBeanDefinition plain = mapperFactoryBeanDefinition(mapperInterface, "sqlSessionTemplate");
                // Two beans share each mapper type. Marking the plain one primary lets by-type
                // injection of, say, TagMapper resolve to it, so the batch one must be requested
                // by name.
                plain.setPrimary(true);
                // For example TagMapper becomes tagMapper; the first letter is always lowered,
                // even for names that start with two capitals. Spring Boot's default of no bean
                // overriding makes a duplicate name fail registration.
                registry.registerBeanDefinition(Character.toLowerCase(simpleName.charAt(0)) + simpleName.substring(1), plain);

                // For example TagMapper becomes batchTagMapper; it is not primary, so only
                // name-based injection reaches it.
                registry.registerBeanDefinition("batch" + simpleName, mapperFactoryBeanDefinition(mapperInterface, BATCH_SQL_SESSION_TEMPLATE));
            }
        }

        private static RootBeanDefinition mapperFactoryBeanDefinition(Class<?> mapperInterface, String sqlSessionTemplateBeanName) {
            // MapperFactoryBean turns the interface into a proxy whose calls go to the mapped
            // statements.
            RootBeanDefinition definition = new RootBeanDefinition(MapperFactoryBean.class);
            // Fills the MapperFactoryBean(Class) constructor with the interface.
            definition.getConstructorArgumentValues().addGenericArgumentValue(mapperInterface);
            // Resolved only when the factory bean is created, which is why the templates can be
            // declared after the registrar runs.
            definition.getPropertyValues().add("sqlSessionTemplate", new RuntimeBeanReference(sqlSessionTemplateBeanName));
            // Tells Spring the produced type without instantiating the factory bean, so by-type
            // matching and primary resolution can see it early.
            definition.setAttribute(FactoryBean.OBJECT_TYPE_ATTRIBUTE, mapperInterface);
            return definition;
        }

        private static Set<String> findMapperInterfaceNames() {
            // Passing false turns off the default filters for @Component and the like, so only the
            // filter added below selects candidates.
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
                @Override
                protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
                    // The default check rejects interfaces; this override accepts interfaces that
                    // are top-level or static nested.
                    return beanDefinition.getMetadata().isInterface() && beanDefinition.getMetadata().isIndependent();
                }
            };
            // Only types annotated with MyBatis' @Mapper are kept.
            scanner.addIncludeFilter(new AnnotationTypeFilter(Mapper.class));
            Set<String> names = new TreeSet<>();
            for (BeanDefinition candidate : scanner.findCandidateComponents(MAPPER_PACKAGE)) {
                String className = candidate.getBeanClassName();
                // The scan reaches into subpackages, so for example com.garravan.irt.dao.config.X
                // is dropped here; a null class name is skipped.
                if (className != null && ClassUtils.getPackageName(className).equals(MAPPER_PACKAGE)) {
                    names.add(className);
                }
            }
            return names;
        }
    }
}
